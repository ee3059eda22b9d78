/*
 * Lazily created singleton that runs the client side of the newsstand against a remote web
 * service. Most network methods build a URL the same way: a string resource filled with the app
 * version name, DataHolder.mAppId and the stored CDS id and token, placed after the domain from
 * getUserDomainRedirect, with the access token from TokenController appended last. They parse the
 * JSON reply from WebserviceController into Product and Issue objects held in DataHolder's static
 * fields. Credentials live encrypted in the MRDBAdapter database, and searchUserData moves them
 * there before it starts the product list load. Failures are mostly turned into an empty string
 * for success, a localized error message, null or false, rather than thrown.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.SocialItem;
import it.gear.mobilereplica.model.StoreInfo;
import it.gear.mobilereplica.model.User;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.tasks.BackgroundManager;
import it.gear.mobilereplica.tasks.BackgroundTask;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel1Task;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.wki.edicolapro.R;
import it.gear.wki.fcmmanager.FcmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileReplicaController {

    /**
     * Set by the first getNewInstance call and returned on every later call, so all callers share
     * one controller.
     */
    private static MobileReplicaController instance = null;
    /**
     * Held only through the static getter and setter below; no other method of this class reads or
     * writes it.
     */
    private static Vector<Product> edicolaProductsBackup = null;


    private MobileReplicaController() {
    }

    /**
     * Despite the name, this creates an object only when none exists yet; every later call returns
     * the same one.
     */
    public static MobileReplicaController getNewInstance() {
        if (instance == null)
            instance = new MobileReplicaController();
        return instance;
    }


    /**
     * Returns "" on success, the server's err_descr when err_code is present and non-zero, and the
     * localized operation_error when the reply is null or anything throws. For example, a null
     * user gets past the isEmpty checks but throws at equalsIgnoreCase and ends in the catch.
     */
    public String verifyLogin(Context context, String user, String password) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appFlavour = packageInfo.versionName;
            // Empty credentials are passed as "" instead of being URL-encoded, so the resource
            // placeholders are always filled with the version name, app id, user and password in
            // that order.
            String url_string = context.getString(R.string.verify_login,
                    appFlavour, DataHolder.mAppId, (StringUtils.isEmpty(user) ? "" : URLEncoder.encode(user, "utf-8")), (StringUtils.isEmpty(password) ? "" : URLEncoder.encode(password, "utf-8")));

            // gli account di test usano l'indirizzo di test
            if (user.equalsIgnoreCase("demoreader") ||
                    (user.toLowerCase(Locale.getDefault()).contains("test") && user.toLowerCase(Locale.getDefault()).endsWith("@company.example")))
                url_string = context.getString(R.string.wki_test_verify_login, context.getPackageManager().
                                getPackageInfo(context.getPackageName(), 0).versionName, DataHolder.mAppId,
                        (StringUtils.isEmpty(user) ? "" : URLEncoder.encode(user, "utf-8")), (StringUtils.isEmpty(password) ? "" : URLEncoder.encode(password, "utf-8")));

            // The access token is appended after the resource is formatted, so it always sits at
            // the end of the query string.
            url_string += TokenController.getAccessToken(context);
            JSONObject resultRequest = WebserviceController.getNewInstance().callWebService(url_string, true);

            if (resultRequest == null) {
                return context.getString(R.string.operation_error);
            } else if (!resultRequest.isNull("err_code") && resultRequest.getInt("err_code") != 0) {
                // A missing or JSON-null err_code, or the value 0, falls through to the success
                // branch.
                return resultRequest.getString("err_descr");
            } else {
                // The previous user is copied before mUser is overwritten, so mOldUser keeps
                // whoever was signed in before this login.
                DataHolder.mOldUser = DataHolder.mUser;
                DataHolder.mUser = user;
                DataHolder.mPassword = password;
                // A missing "verified" key reads as false through optBoolean and is stored as 0.
                DataHolder.mUserVerified = resultRequest.optBoolean("verified") ? 1 : 0;
                return "";
            }
        } catch (Exception e) {
            return context.getString(R.string.operation_error);
        }
    }

    public String getUserDomainRedirect(Context context) {
        try {
            // getUserData sets mUser only when the database holds a current user. If mUser is
            // still null afterwards, the call below throws and the catch returns the production
            // domain.
            if (StringUtils.isEmpty(DataHolder.mUser))
                getUserData(context);
            // gli account di test usano il dominio di test
            if (DataHolder.mUser.equalsIgnoreCase("demoreader") ||
                    (DataHolder.mUser.toLowerCase(Locale.getDefault()).contains("test") &&
                            DataHolder.mUser.toLowerCase(Locale.getDefault()).endsWith("@company.example")))
                return context.getString(R.string.wki_test_domain);
            return context.getString(R.string.wki_production_domain);
        } catch (Exception e) {
            e.getMessage();
            return context.getString(R.string.wki_production_domain);
        }
    }

    /**
     * Loads the list of products for the newsstand and rebuilds DataHolder.mEdicolaProducts,
     * mServerProductIds and mServerProdIdsDur from it. Returns "" on success, or an error string
     * chosen the same way as in getEdioclaLevel2Issues.
     */
    public String getEdioclaLevel1Products(Context context, String user) {
        try {
            String base_url = getUserDomainRedirect(context);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appFlavour = packageInfo.versionName;
            // CDS_USER_ID falls back to -1 and is sent as the text "-1" when it was never stored.
            // The stored token is URL-encoded, with "" used when it is absent.
            String url_string = base_url + context.getString(R.string.subscription_list_extended,
                    appFlavour, DataHolder.mAppId, prefs.getInt("CDS_USER_ID", -1) + "",
                    URLEncoder.encode(prefs.getString("CDS_USER_TOKEN", ""), "utf-8"));

            url_string += TokenController.getAccessToken(context);

            JSONObject jsonObject;
            jsonObject = WebserviceController.getNewInstance().callWebService(url_string, true);

            if (jsonObject == null) {
                Log.d("MobileReplica", "ATTENZIONE, errore requireBooksData");
                return context.getString(R.string.operation_error);
            } else {
                // Common.getErrorDescr maps a server code to a string resource id, or to -1 when
                // it has no mapping. In that case the server's own err_descr is returned.
                if (!jsonObject.isNull("err_code") && jsonObject.getInt("err_code") != 0) {
                    int errCode = Common.getErrorDescr(context, jsonObject.getInt("err_code"));
                    if (errCode == -1) {
                        return jsonObject.getString("err_descr");
                    }
                    else
                        return context.getString(errCode);
                } else {
                    // This runs before the DataHolder collections are replaced, so a reply without
                    // "subscriptions" throws into the catch and leaves the previous product list
                    // in place.
                    JSONArray productsArray = jsonObject.getJSONArray("subscriptions");
                    int productsLength = productsArray.length();
                    // A fresh Vector is created on each load. An exception partway through the
                    // loop leaves it holding only the products parsed up to that point.
                    DataHolder.mEdicolaProducts = new Vector<>();

                    // Both id lists are reused and cleared rather than appended to, so repeated
                    // loads don't pile up ids from earlier replies.
                    if (DataHolder.mServerProductIds == null) DataHolder.mServerProductIds = new ArrayList<>();
                    DataHolder.mServerProductIds.clear();

                    if (DataHolder.mServerProdIdsDur == null) DataHolder.mServerProdIdsDur = new ArrayList<>();
                    DataHolder.mServerProdIdsDur.clear();

                    Set<String> demoCodes = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("DEMO_PROD_CODES", null);
                    if (demoCodes == null)
                        demoCodes = new HashSet<>();
                    else
                        demoCodes = new HashSet<>(demoCodes);

                    // Fields read with getString or getLong are required: one missing key in any
                    // product throws and aborts the whole load. Fields read with optString become
                    // "" when absent.
                    for (int i = 0; i < productsLength; i++) {
                        JSONObject obj = (JSONObject) productsArray.get(i);
                        Product product = new Product();
                        product.setProductCode(obj.getString("prod_code"));
                        product.setProductTitle(obj.getString("prod_title"));
                        product.setIssuesUrl(obj.optString("issues_url"));
                        product.setLastIssueTitle(obj.getString("last_issue_title"));
                        product.setLastIssueDate(obj.getString("last_issue_date"));
                        product.setLastIssueNumber(obj.getString("last_issue_number"));
                        product.setLastIssueUrl(obj.getString("last_issue_url"));
                        product.setLastIssueYear(obj.getString("last_issue_year"));
                        product.setLastIssueDateUtc(obj.getLong("last_issue_timestamp"));
                        product.setImageUrl(obj.getString("cover_url"));
                        product.setType(obj.getString("type"));
                        product.setStoreTitle(obj.optString("store_title"));
                        product.setDescription(obj.optString("store_description"));
                        product.setCategory(obj.optString("category"));
                        product.setStatus(obj.optString("status"));
                        product.setLastIssueHash(obj.optString("last_issue_hash"));

                        // Every product gets the fixed count 2, whatever the reply contains.
                        product.setIssuesCount(2);

                        JSONArray storeInfoArray = obj.optJSONArray("store_info");

                        // Without store_info, the product keeps whatever storeInfos and
                        // priceToShow the Product class starts with.
                        if (storeInfoArray != null) {
                            List<StoreInfo> storeInfos = new ArrayList<>();
                            int storeLength = storeInfoArray.length();
                            // minDays and priceToShow pick the price of the shortest subscription.
                            // Example: entries of 30 days at "4.99" and 7 days at "1.99" give
                            // "1.99". Because the test is strictly less-than, the first entry wins
                            // a tie.
                            int minDays = Integer.MAX_VALUE;
                            String priceToShow = "";
                            for (int y = 0; y < storeLength; y++) {
                                JSONObject storeInfoObj = (JSONObject) storeInfoArray.get(y);
                                StoreInfo storeInfo = new StoreInfo();
                                storeInfo.setSubscriptionDays(storeInfoObj.getInt("subscription_days"));
                                storeInfo.setStorePrice(storeInfoObj.getString("store_price"));
                                storeInfo.setStoreProductId(storeInfoObj.getString("store_prod_id"));

                                // Stored as "<store product id>§<days>", for example "abc§30", the
                                // same form that downloadIssueCover splits at the § sign.
                                DataHolder.mServerProdIdsDur.add(storeInfo.getStoreProductId() + "§" + storeInfo.getSubscriptionDays());

                                // Any store status other than exactly "active", including a
                                // missing one read as "", adds the store product id to
                                // mServerProductIds.
                                if (storeInfoObj.optString("status") != null) {
                                    if (!(storeInfoObj.optString("status")).equals("active"))
                                        DataHolder.mServerProductIds.add(storeInfo.getStoreProductId());
                                }

                                storeInfo.setStatus(storeInfoObj.optString("status"));
                                storeInfo.setPurchaseUrl(storeInfoObj.optString("purchase_url"));
                                storeInfos.add(storeInfo);
                                // subscription_days is read again from the JSON here rather than
                                // taken from storeInfo; the two hold the same value.
                                if (storeInfoObj.getInt("subscription_days") < minDays) {
                                    minDays = storeInfoObj.getInt("subscription_days");
                                    priceToShow = storeInfoObj.getString("store_price");
                                }
                            }
                            product.setStoreInfos(storeInfos);
                            product.setPriceToShow(priceToShow);
                        }
                        // Demo codes are only ever added to the stored set, never removed, so
                        // codes from earlier lists stay. A copy of the set returned by
                        // getStringSet is changed and written back.
                        if (product.getType().equals("demo"))
                            demoCodes.add(product.getProductCode());
                        // Every parsed product is kept, demo or not; the demo check only affects
                        // the stored code set.
                        DataHolder.mEdicolaProducts.add(product);
                    }
                    // commit writes synchronously, so the demo code set is on disk before the
                    // method returns "".
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("DEMO_PROD_CODES", demoCodes).commit();
                    return "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return context.getString(R.string.operation_error);
        }
    }

    /**
     * Arrays.asList gives a view backed by the given array, so Collections.sort reorders the
     * caller's array itself. Because the sizes match, toArray(issues) fills and returns that same
     * array. A sortOrder other than date or title leaves the order unchanged.
     */
    public Issue[] orderIssues(Issue[] issues, int sortOrder) {
        List<Issue> detailedIssuesList = Arrays.asList(issues);
        if (sortOrder == MRConstants.ORDER_BY_DATE) {
            Collections.sort(detailedIssuesList, new IssueSortByDateDesc());
        } else if (sortOrder == MRConstants.ORDER_BY_TITLE) {
            Collections.sort(detailedIssuesList, new IssueSortByTitle());
        }
        // toArray receives an array of the same length, so it copies into and returns the caller's
        // array rather than allocating a new one.
        return detailedIssuesList.toArray(issues);
    }

    /**
     * Sorts the given array in place through the backing list, as orderIssues does. The size
     * checks skip sorting for zero or one element.
     */
    public Issue[] orderRivista(Issue[] issues, int sortOrder) {
        List<Issue> allFascicoli = Arrays.asList(issues);
        if (sortOrder == MRConstants.ORDER_BY_DATE) {
            if (allFascicoli.size() > 1)
                Collections.sort(allFascicoli, new RivistaSortByDateDesc());
        } else if (sortOrder == MRConstants.ORDER_BY_TITLE) {
            if (allFascicoli.size() > 1)
                Collections.sort(allFascicoli, new RivistaSortByTitle());
        } else if (sortOrder == MRConstants.ORDER_BY_CATEGORY) {
            // Collections.sort is stable, so sorting by title and then by category yields category
            // groups with titles alphabetical inside each. Example: Sport/B, News/C, Sport/A
            // becomes News/C, Sport/A, Sport/B.
            if (allFascicoli.size() > 1) {
                Collections.sort(allFascicoli, new RivistaSortByTitle());
                Collections.sort(allFascicoli, new RivistaSortByCategory());
            }
        }
        return allFascicoli.toArray(issues);
    }

    /**
     * Sorts the caller's Vector in place and returns the same object. An exception from a
     * comparator, such as a null title or category, is printed and the Vector is returned as it
     * stands.
     */
    public Vector<Product> orderProducts(Context context, Vector<Product> products, int sortOrder) {
        try {
            // When the sort_by_onlyShop flag is set, three stable passes make onlyShop the primary
            // key, type descending the second and newest date the last tie-breaker.
            if (sortOrder == MRConstants.ORDER_BY_DATE) {
                if (products.size() > 1) {
                    Collections.sort(products, new ProductSortByDateDesc());
                    if (context.getResources().getBoolean(R.bool.sort_by_onlyShop)) {
                        Collections.sort(products, new ProductSortByType());
                        Collections.sort(products, new ProductSortByOnlyShop());
                    }
                }
            } else if (sortOrder == MRConstants.ORDER_BY_TITLE) {
                if (products.size() > 1)
                    Collections.sort(products, new ProductSortByTitle());
            } else if (sortOrder == MRConstants.ORDER_BY_ISSUES) {
                // This order groups owned products first; see ProductSortByOwnedSubs for how
                // products are ranked.
                if (products.size() > 1)
                    Collections.sort(products, new ProductSortByOwnedSubs());

            } else if (sortOrder == MRConstants.ORDER_BY_CATEGORY) {
                if (products.size() > 1) {
                    Collections.sort(products, new ProductSortByTitle());
                    Collections.sort(products, new ProductSortByCategory());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return products;
    }

    /**
     * Returns {username, decrypted password}. The literal strings "null" fill both slots when the
     * database can't be opened, no current user exists, or an exception occurs. mAppId is set
     * first because other URL builders read it even when this returns early.
     */
    public String[] getUserData(Context context) {
        DataHolder.mAppId = context.getPackageName();
        // Callers test for these "null" strings, not for Java null, to detect that no user is
        // stored.
        String userData[] = new String[]{"null", "null"};
        try {
            MRDBAdapter mDBAdapter = new MRDBAdapter();
            if (mDBAdapter.createOrOpenDB(context) == null) return userData;
            User currentUser = mDBAdapter.getCurrentUser();
            mDBAdapter.close();
            if (currentUser != null) {
                userData[0] = currentUser.getUsername();
                // A stored username of "null" becomes "" in DataHolder, while userData[0] still
                // returns "null", so callers that check both slots still see no user.
                DataHolder.mUser = currentUser.getUsername().equals("null") ? "" : currentUser.getUsername();
                // If decryption throws, userData[0] already holds the username while userData[1]
                // stays "null".
                userData[1] = KeyManager.getInstance(context).decrypt(context, currentUser.getPassword());
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return userData;
    }

    /**
     * Stores the password encrypted through KeyManager, inserting a new user row when adding is
     * true and updating the current one otherwise. Returns true only when the write and the FCM
     * username update finish without an exception.
     */
    public boolean saveUserData(Context context, String username, String password, boolean adding) {
        MRDBAdapter mDBAdapter = new MRDBAdapter();
        try {
            String encrypted = KeyManager.getInstance(context).encrypt(context, password);
            // If the database fails to open, it is tried once more after 100 ms. The second result
            // isn't checked, so a failure there shows up as an exception from the write and the
            // method returns false.
            if (mDBAdapter.createOrOpenDB(context) == null) {
                // Apertura fallita: tento un'altra volta dopo un po di tempo
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Thread.interrupted clears the interrupt status, and the retry below still
                    // runs.
                    Thread.interrupted();
                }
                mDBAdapter.createOrOpenDB(context);
            }    // provo di nuovo
            // A true adding flag inserts a new user row; false updates the user already marked
            // current.
            if (adding) {
                mDBAdapter.insertIntoUsers(username, encrypted, "", true);
            } else
                mDBAdapter.updateCurrentUser(username, encrypted);

            // Runs only after the database write returned normally, so FCM never receives a
            // username that wasn't saved.
            FcmManager.getInstance().updateUsername(username);

            return true;
        } catch (Exception e) {
            e.getMessage();
            return false;
        } finally {
            // The database is closed on success and on failure alike, and an error from close is
            // ignored, so it can't change the returned value.
            try {
                mDBAdapter.close();
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    /**
     * Opens the database with the same single retry as saveUserData. Nothing here catches
     * exceptions, so a failure in the delete or close reaches the caller, as in logout.
     */
    public void deleteCurrentUser(Context context) {
        MRDBAdapter mDBAdapter = new MRDBAdapter();
        // A failed open is retried once after a 100 ms pause; the second attempt's result isn't
        // checked before the delete.
        if (mDBAdapter.createOrOpenDB(context) == null) {
            // Apertura fallita: tento un'altra volta dopo un po di tempo
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.interrupted();
            }
            mDBAdapter.createOrOpenDB(context);
        }    // provo di nuovo
        // The current user's row is removed and the database is closed right after.
        mDBAdapter.deleteCurrentUser();
        mDBAdapter.close();
    }

    /**
     * Runs at startup, or whenever the stored user must be resolved, and always ends by starting
     * LoadEdicolaLevel1Task in the background. Any exception is swallowed, which can skip that
     * start.
     */
    public void searchUserData(Context context) {
        try {
            DataHolder.mAppId = context.getPackageName();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Credentials left in the default preferences are moved into the database through
            // saveUserData and removed once saved, so the move runs until it succeeds.
            if (prefs.contains(context.getString(R.string.username_field_hint)) &&
                    prefs.contains(context.getString(R.string.password_field_hint))) {
                String user = prefs.getString(context.getString(R.string.username_field_hint), null);
                String pwd = prefs.getString(context.getString(R.string.password_field_hint), null);
                if (MobileReplicaController.getNewInstance().saveUserData(context, user, pwd, false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(context.getString(R.string.username_field_hint));
                    editor.remove(context.getString(R.string.password_field_hint));
                    editor.apply();
                }
            }
            // Reading through getUserData also refreshes DataHolder.mUser and mAppId before the
            // product load begins.
            String[] current_user = getUserData(context);
            // Both slots equal to the literal "null" means no stored user, as returned by
            // getUserData.
            if (current_user[0].equals("null") && current_user[1].equals("null")) {
                SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
                String loginShown = sp.getString("LoginMessage", "");
                // The LoginMessage flag is written only when it is empty or missing, so "Show" is
                // set once and a later value is not overwritten.
                if (loginShown.equals("")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("LoginMessage", "Show");
                    editor.commit();
                }
                DataHolder.mUser = "";
                DataHolder.mPassword = "";
                // The no-user branch clears the in-memory credentials first; otherwise the same
                // task starts with the same arguments as in the else branch.
                new BackgroundManager().execute(new LoadEdicolaLevel1Task(context, null, true));
            } else {
                new BackgroundManager().execute(new LoadEdicolaLevel1Task(context, null, true));
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Loads the issues of one product into DataHolder.issues and merges in local download state.
     * Returns "" on success or an error string. The error string is the mapped resource, the
     * server's err_descr, or operation_error for a null reply or any exception.
     */
    public String getEdioclaLevel2Issues(Context context, Product product) {
        try {
            String base_url = getUserDomainRedirect(context);
            String url = base_url + product.getIssuesUrl() + TokenController.getAccessToken(context);
            JSONObject resultRequest = WebserviceController.getNewInstance().callWebService(url, true);

            if (resultRequest == null) {
                return context.getString(R.string.operation_error);
            } else if (!resultRequest.isNull("err_code") && resultRequest.getInt("err_code") != 0) {
                int errCode = Common.getErrorDescr(context, resultRequest.getInt("err_code"));
                if (errCode == -1)
                    return resultRequest.getString("err_descr");
                else
                    return context.getString(errCode);
            } else {
                // A missing issues_count reads as 0 and takes the last_issue branch. A negative
                // count matches neither branch, so DataHolder.issues keeps its previous contents.
                int numeroFascicoli = resultRequest.optInt("issues_count");
                if (numeroFascicoli > 0) {
                    // The array is sized by the server's count. If the "issues" array is shorter,
                    // getJSONObject throws and the method returns operation_error.
                    DataHolder.issues = new Issue[numeroFascicoli];
                    JSONArray fascicoliJSON = resultRequest.getJSONArray("issues");
                    for (int x = 0; x < numeroFascicoli; x++) {
                        JSONObject fascicolo = fascicoliJSON.getJSONObject(x);
                        DataHolder.issues[x] = new Issue();
                        // saveFromJsonIntoIssue returns null on a missing required field; the next
                        // line then throws and the method returns operation_error.
                        DataHolder.issues[x] = saveFromJsonIntoIssue(DataHolder.issues[x], fascicolo, resultRequest.getString("prod_code"), resultRequest.getString("prod_title"));

                        // A valid cached cover, keyed by the issue hash, is decoded and stored as
                        // bytes so the list can show it without downloading.
                        boolean isValid = Common.isValid(context, DataHolder.issues[x].getLastIssueHash());
                        if (isValid) {
                            final Bitmap coverBmp = Common.loadBitmap(context, DataHolder.issues[x].getLastIssueHash());
                            if (coverBmp != null)
                                DataHolder.issues[x].setCover(Common.convertBitmapToByteArray(context, coverBmp));
                        }
                    }
                } else if (numeroFascicoli == 0) {
                    DataHolder.issues = new Issue[1];
                    DataHolder.issues[0] = new Issue();
                    JSONObject fascicolo = resultRequest.getJSONObject("last_issue");
                    DataHolder.issues[0] = saveFromJsonIntoIssue(DataHolder.issues[0], fascicolo, product.getProductCode(), product.getProductTitle());
                }


                // Issues already on the device are matched by id, ignoring case. Their reading
                // position, cover and file name replace the values from the server, so a local
                // cover overrides the cached one set above.
                Issue[] downloadedIssues = PDFController.getInstance().getProductIssues(context, product.getProductCode());
                // With no local issues for the product the loop doesn't run, and alreadyDownloaded
                // keeps the Issue default.
                for (int i = 0; i < DataHolder.issues.length && downloadedIssues != null; i++) {
                    int found = confrontaFascicoli(DataHolder.issues[i].getId(), downloadedIssues);
                    // confrontaFascicoli returns the index of the matching local issue, or -1 when
                    // none matches, so found != -1 marks the issue as downloaded.
                    DataHolder.issues[i].setAlreadyDownloaded(found != -1);
                    if (found != -1) {
                        DataHolder.issues[i].setLastOpenedPage(downloadedIssues[found].getLastOpenedPage());
                        DataHolder.issues[i].setLastOpenedDate(downloadedIssues[found].getLastOpenedDate());
                        DataHolder.issues[i].setCover(downloadedIssues[found].getCover());
                        DataHolder.issues[i].setPdfFileName(downloadedIssues[found].getPdfFileName());
                    }
                }

                return "";
            }
        } catch (Exception e) {
            return context.getString(R.string.operation_error);
        }
    }

    /**
     * Orders by type in descending text order after upper-casing. Example: "subscription" comes
     * before "inapp", which comes before "demo".
     */
    public class ProductSortByType implements Comparator<Product>
    {
        public int compare(Product left, Product right) {
            return left.getType().toUpperCase(Locale.getDefault()).compareTo(right.getType().toUpperCase()) * -1;
        }
    }

    /**
     * Orders by the natural ordering of the onlyShop values; as the last of three stable passes,
     * it becomes the primary key.
     */
    public class ProductSortByOnlyShop implements Comparator<Product>
    {
        public int compare(Product left, Product right) {
            return left.getOnlyShop().compareTo(right.getOnlyShop());
        }
    }

    /**
     * The timestamps are seconds since the epoch, multiplied by 1000 for milliseconds, and the
     * sign flip puts the newest product first.
     */
    private class ProductSortByDateDesc implements Comparator<Product> {
        public int compare(Product left, Product right) {
            Calendar calLeft = Calendar.getInstance();
            calLeft.setTimeInMillis(left.getLastIssueDateUtc() * 1000);
            Date dateLeft = calLeft.getTime();

            Calendar calRight = Calendar.getInstance();
            calRight.setTimeInMillis(right.getLastIssueDateUtc() * 1000);
            Date dateRight = calRight.getTime();

            return dateLeft.compareTo(dateRight) * -1;
        }
    }

    /**
     * Upper-casing both titles makes the order ignore letter case.
     */
    public class ProductSortByTitle implements Comparator<Product> {
        public int compare(Product left, Product right) {
                return left.getProductTitle().toUpperCase(Locale.getDefault()).compareTo(right.getProductTitle().toUpperCase());
        }
    }

    /**
     * Ranks subscriptions and "active" inapp products together in a first group and inactive inapp
     * products in a second group, each group ordered by title. Example: subscription "B" against
     * inactive inapp "A" gives -1, so "B" comes first. Any other type, such as "demo", compares as
     * 0 with everything.
     */
    private class ProductSortByOwnedSubs implements Comparator<Product> {
        public int compare(Product left, Product right) {
            if ((left.getType().equals("subscription") && right.getType().equals("subscription")) ||
                    (left.getType().equals("subscription") && right.getType().equals("inapp") && right.getStatus().equals("active")) ||
                    (left.getType().equals("inapp") && left.getStatus().equals("active") && right.getType().equals("subscription")) ||
                    (left.getType().equals("inapp") && left.getStatus().equals("active") && right.getType().equals("inapp") && right.getStatus().equals("active")) ||
                    (left.getType().equals("inapp") && !left.getStatus().equals("active") && right.getType().equals("inapp") && !right.getStatus().equals("active"))) {
                return left.getProductTitle().toUpperCase().compareTo(right.getProductTitle().toUpperCase());
            }else if((left.getType().equals("subscription") && right.getType().equals("inapp") && !right.getStatus().equals("active")) ||
                    (left.getType().equals("inapp") && left.getStatus().equals("active") && right.getType().equals("inapp") && !right.getStatus().equals("active"))){
                return -1;
            }else if((left.getType().equals("inapp") && !left.getStatus().equals("active") && right.getType().equals("subscription")) ||
                    (left.getType().equals("inapp") && !left.getStatus().equals("active") && right.getType().equals("inapp") && right.getStatus().equals("active"))){
                return 1;
            }
            return 0;
        }
    }

    /**
     * Orders by category, ignoring case; orderProducts runs it after a title sort so titles stay
     * ordered inside each category.
     */
    public class ProductSortByCategory implements Comparator<Product>
    {
        public int compare(Product left, Product right) {
              return left.getCategory().toUpperCase(Locale.getDefault()).compareTo(right.getCategory().toUpperCase());
        }
    }

    /**
     * Unlike the title comparators for products and magazines, this one compares issue titles
     * case-sensitively.
     */
    public class IssueSortByTitle implements Comparator<Issue>
    {
        public int compare(Issue left, Issue right) {
                return left.getIssueTitle().compareTo(right.getIssueTitle());
        }
    }

    /**
     * Newest issue date first, used by orderIssues.
     */
    private class IssueSortByDateDesc implements Comparator<Issue> {
        public int compare(Issue left, Issue right) {
            return left.getIssueDate().compareTo(right.getIssueDate()) * -1;
        }
    }

    /**
     * Gives the same newest-first ordering, used by orderRivista.
     */
    public class RivistaSortByDateDesc implements Comparator<Issue> {
        public int compare(Issue left, Issue right) {
            return left.getIssueDate().compareTo(right.getIssueDate()) * -1;
        }
    }

    /**
     * Orders issues by their product title, ignoring case.
     */
    public class RivistaSortByTitle implements Comparator<Issue>
    {
        public int compare(Issue left, Issue right) {
              return left.getProdTitle().toUpperCase(Locale.getDefault()).compareTo(right.getProdTitle().toUpperCase());
        }
    }

    public class RivistaSortByCategory implements Comparator<Issue>
    {
        public int compare(Issue left, Issue right) {
              return left.getCategory().toUpperCase(Locale.getDefault()).compareTo(right.getCategory().toUpperCase());
        }
    }

    /**
     * Linear search that returns the index of the first downloaded issue whose id equals mItemId
     * ignoring case, or -1 when the array is null or nothing matches. Example: "ABC" matches a
     * local id "abc" at index 2 and returns 2.
     */
    public int confrontaFascicoli(String mItemId, Issue[] mDownloadedIssues) {
        if (mDownloadedIssues == null) return -1;
        int nFascicoli = mDownloadedIssues.length, i;
        for (i = 0; i < nFascicoli; i++) {
            if (mItemId.equalsIgnoreCase(mDownloadedIssues[i].getId())) break;
        }
        if (i < nFascicoli) return i;
        return -1;
    }

    /**
     * Returns the cover bitmap, or null. Offline it returns null before looking at the cache.
     * Online it uses a valid cached file named coverName, and otherwise downloads into that file
     * with up to three attempts. Any exception, including a non-empty store argument with no §
     * sign, is printed and yields null.
     */
    public Bitmap downloadIssueCover(Context context, String coverUrl, String coverName, String storeInfoIdPlusPurchaseDays) {
        try {
            // The online check comes first, so even a valid cached cover is not returned while
            // offline.
            boolean isOnline = SettingsController.isOnline(context);
            if (!isOnline) return null;

            boolean isValid = Common.isValid(context, coverName);
            if (isValid) {
                final Bitmap coverBmp = Common.loadBitmap(context, coverName);
                if (coverBmp != null)
                    return coverBmp;
            }

            // Splits "<id>§<days>" at the first § sign. Example: "demo§7" gives id "demo" and days
            // "7". "abc" has no §, so indexOf is -1, substring throws, and the catch returns null.
            String storeInfoId = storeInfoIdPlusPurchaseDays.isEmpty() ? "" : storeInfoIdPlusPurchaseDays.substring(0, storeInfoIdPlusPurchaseDays.indexOf("§"));
            String daysPurchased = storeInfoIdPlusPurchaseDays.isEmpty() ? "" : storeInfoIdPlusPurchaseDays.substring(storeInfoIdPlusPurchaseDays.indexOf("§") + 1);

            String urlString = coverUrl +  TokenController.getAccessToken(context);

            int i = 0;
            // A new attempt is made only when no stream came back or the saved file didn't decode.
            // A decoded bitmap returns at once.
            while (i < 3) {
                i++;

                InputStream inputStream = WebserviceController.getNewInstance().returnInStream(urlString);

                //check quindi se c'è un errore
                if (inputStream != null) {
                    try {
                        // The stream is closed in the finally block even when saving throws; that
                        // exception then leaves the loop for the outer catch.
                        Common.saveFile(context, inputStream, coverName);
                    } finally {
                        inputStream.close();
                    }

                    // copio la cover per una demo
                    if (storeInfoId.equals("demo"))
                        Common.copyFile(context.getFilesDir().getAbsolutePath() + File.separator + coverName,
                                context.getFilesDir().getAbsolutePath() + File.separator + daysPurchased + "demo");

                    // For a store id of "demo", the cover is also copied before this under the
                    // name "<days>demo", for example "7demo", in the app's files directory.
                    final Bitmap coverBitmap = Common.loadBitmap(context, coverName);
                    if (coverBitmap != null)
                        return coverBitmap;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets DataHolder.goToScaffale before starting MobileReplicaActivity, so the flag is already
     * set when the activity starts. NEW_TASK lets a non-Activity context start it, CLEAR_TOP
     * brings an existing instance forward, and the "CLOSE_ACTIVITY" broadcast reaches any receiver
     * registered for that action.
     */
    public void goToScaffale(Context context) {
        DataHolder.goToScaffale = true;
        Intent intentEdicola = new Intent(context, MobileReplicaActivity.class);
        intentEdicola.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentEdicola.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intentEdicola);
        context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
    }

    /**
     * Static accessors: the backup belongs to the class, not to the controller instance.
     */
    public static Vector<Product> getEdicolaProductsBackup() {
        return edicolaProductsBackup;
    }

    public static void setEdicolaProductsBackup(Vector<Product> edicolaProductsBackup) {
        MobileReplicaController.edicolaProductsBackup = edicolaProductsBackup;
    }

    /**
     * Writes a fixed text into an app-private file with the given name; mode 0 is
     * Context.MODE_PRIVATE, which replaces any existing file. Errors are ignored.
     */
    private void createFile(Context context, String name) {
        try {
            FileOutputStream fOut = context.openFileOutput(name, 0);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.write("Hello Android");
            osw.flush();
            osw.close();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Fills the given issue in place from one issue JSON object and returns the same object.
     * Returns null on a JSONException from a required key, leaving the issue partly filled. The
     * required keys are cover_url, issue_title, download_filename, order_indx and download_size.
     */
    public Issue saveFromJsonIntoIssue(Issue issue, JSONObject fascicolo, String prodCode, String prodTitle) {
        try {
            issue.setPdfUrl(fascicolo.optString("download_url"));       // Downloadurl
            issue.setProdCode(prodCode);
            issue.setImageUrl(fascicolo.getString("cover_url"));    // coverurl
            issue.setProdTitle(prodTitle);
            issue.setIssueTitle(fascicolo.getString("issue_title"));
            issue.setPdfFileName(fascicolo.getString("download_filename") + ".dr");
            issue.setOrder(fascicolo.getInt("order_indx"));
            issue.setPdfSize(fascicolo.getInt("download_size"));
            issue.setIssueNumber(fascicolo.optString("issue_number"));
            issue.setIssueYear(fascicolo.optString("issue_year"));
            issue.setIssueTitleSuffix(fascicolo.optString("issue_title_suffix"));
            issue.setCategory(fascicolo.optString("category"));
            // The id is download_filename up to its last dot, while the local file name appends
            // ".dr" to the whole name. Example: "abc.pdf" gives id "abc" and file "abc.pdf.dr". A
            // name without a dot makes substring throw an exception that is not a JSONException,
            // so it reaches the caller.
            issue.setId(fascicolo.getString("download_filename").substring(0, fascicolo.getString("download_filename").lastIndexOf('.')));   // filename senza estensione
            // Seconds become milliseconds; a missing timestamp gives 0, the epoch.
            issue.setIssueDate(new Date(fascicolo.optLong("issue_timestamp") * 1000));
            issue.setSku(fascicolo.optString("sku"));
            issue.setLastIssueHash(fascicolo.optString("issue_hash"));
            issue.setDoublePageState(fascicolo.optInt("double_page", 0));
            // The integer flags are true only for the exact value 1; missing keys read as 0 and so
            // as false.
            issue.setOnlyShop(fascicolo.optInt("only_shop") == 1);
            issue.setSignature(fascicolo.optString("signature"));
            issue.setAsyncKeyData(fascicolo.optLong("signature_end"));
            issue.setHasAttachments(fascicolo.optInt("has_attachments") == 1);
            issue.setDownloadSize(fascicolo.optInt("download_size"));
            issue.setIssueCountry(fascicolo.optString("issue_country"));
            issue.setReserved(fascicolo.optInt("reserved") == 1);
            issue.setUri(fascicolo.optString("issue_uri"));
            issue.setCommands(fascicolo.optString("issue_commands"));
            issue.setFrontCoverCount(fascicolo.optInt("front_cover_count"));
            issue.setShare(fascicolo.optInt("share") == 1);

            // A missing issue_version reads as NaN through optDouble, and NaN > 0 is false, so
            // neither version string is set. Example: 12 gives "1.2" for both strings.
            double version = fascicolo.optDouble("issue_version");
            if (version > 0) {
                // US symbols force a dot as the decimal separator for the stored version.
                DecimalFormat formatter = new DecimalFormat("#0.0", new DecimalFormatSymbols(new Locale("en", "US")));
                String display = formatter.format(version / 10);
                issue.setIssueVersion(display.replace(",", "."));

                // This formatter uses the default locale, and the comma replace turns a comma
                // decimal separator into a dot.
                formatter = new DecimalFormat("#0.0");
                String displayVersion = formatter.format(version / 10);
                issue.setIssueVersionToShow(displayVersion.replace(",", "."));
            }

            return issue;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a purchase path to the service. Returns true when the reply carries a CDS id or token
     * different from the stored ones, which are then saved. Otherwise it returns
     * transaction_updated. A null reply, a positive err_code or any exception returns false.
     */
    public boolean sendPurchaseInfoToCds(Context context, String url) {
        try {
            String base_url = getUserDomainRedirect(context);
            url = base_url + url + TokenController.getAccessToken(context);
            JSONObject resultRequest = WebserviceController.getNewInstance().callWebService(url, true);

            // Only a positive err_code fails here; zero or a negative code goes on to the success
            // handling, unlike the other calls, which treat any non-zero code as an error.
            if (resultRequest == null || (!resultRequest.isNull("err_code") && resultRequest.getInt("err_code") > 0))
                return false;

            // A missing id reads as 0 and a missing token as "". If the stored values differ, they
            // are saved too. Example: nothing stored (-1) and no id in the reply (0) counts as a
            // change and returns true.
            int cds_user_id = resultRequest.optInt("cds_user_id");
            String cds_user_token = resultRequest.optString("cds_user_token");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // commit writes synchronously, so the id and token sent by getEdioclaLevel1Products
            // and isEntitlementsUpdated are updated before this returns.
            if (prefs.getInt("CDS_USER_ID", -1) != cds_user_id || !prefs.getString("CDS_USER_TOKEN", "").equals(cds_user_token)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("CDS_USER_ID", cds_user_id);
                editor.putString("CDS_USER_TOKEN", cds_user_token);
                editor.commit();
                return true;
            } else {
                //se la transazione è stata aggiornata è andato tutto ok
                return resultRequest.optBoolean("transaction_updated", false);

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the database can't be opened, and otherwise whatever the adapter's social
     * list holds.
     */
    public SocialItem[] getSocial(Context context) {
        MRDBAdapter mDBAdapter = new MRDBAdapter();
        if (mDBAdapter.createOrOpenDB(context) == null) return null;
        SocialItem[] socialItems = mDBAdapter.getSocial();
        mDBAdapter.close();

        return socialItems;
    }

    /**
     * Copies the JSON map stored under LANG_MAP into DataHolder.mLanguagesMap. Entries already in
     * the map stay, and keys present in both are overwritten.
     */
    public void loadLanguages(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("LANGUAGES", Context.MODE_PRIVATE);

        if (sharedPref != null) {
            try {
                String defaultLanguagesObj = new JSONObject().toString();
                // A missing LANG_MAP defaults to an empty JSON object, so nothing is added.
                String langMapString = sharedPref.getString("LANG_MAP", defaultLanguagesObj);
                JSONObject json = new JSONObject(langMapString);
                Iterator<String> it = json.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // A value that isn't a string throws ClassCastException, which stops the loop;
                    // entries copied before it remain.
                    String val = (String) json.get(key);
                    DataHolder.mLanguagesMap.put(key, val);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the full path of a file in files/languages whose name starts with "flag_<language>"
     * or "country_<language>", or "" when the folder is missing or nothing matches. The test is a
     * prefix match and File.list gives no fixed order, so for example "en" can also match
     * "flag_eng.png".
     */
    public String getLangImageName(Context context, String language, boolean isFlag) {
        try {
            String path = context.getFilesDir().getAbsolutePath() + File.separator + "languages" + File.separator;
            File dir = new File(path);
            String[] filesList = dir.list();
            if (filesList == null) return "";

            for (String file : filesList) {
                // isFlag chooses the "flag_" prefix, and false chooses "country_".
                if (isFlag && file.startsWith("flag_" + language))
                    return path + file;
                else if (!isFlag && file.startsWith("country_" + language))
                    return path + file;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Only an issue whose double page state is 3 is recorded through PDFController; any other
     * value does nothing.
     */
    public void downloadWebView(Context mContext, Issue mIssue) {
        if (mIssue.getDoublePageState() == 3)
            PDFController.getInstance().insertIssue(mContext, mIssue);
    }

    /**
     * Asks the service whether the stored user's entitlements changed. Returns false when no user
     * is stored, the reply is null or carries a non-zero err_code, or anything throws.
     */
    public boolean isEntitlementsUpdated(Context context) {
        try {
            String[] current_user = getUserData(context);
            String user, pwd;
            // Both slots equal to "null" means no stored user, so the request isn't sent.
            if (current_user[0].equals("null") && current_user[1].equals("null")) return false;
            else {
                user = current_user[0];
                pwd = current_user[1];
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appFlavour = packageInfo.versionName;
            StringBuilder url = new StringBuilder(getUserDomainRedirect(context));

            url.append(context.getString(R.string.refresh_entitlements,
                    appFlavour, DataHolder.mAppId, (StringUtils.isEmpty(user) ? "" : URLEncoder.encode(user, "utf-8")), (StringUtils.isEmpty(pwd) ? "" : URLEncoder.encode(pwd, "utf-8")),
                    prefs.getInt("CDS_USER_ID", -1) + "", URLEncoder.encode(prefs.getString("CDS_USER_TOKEN", ""), "utf-8")));

            String url_string = url.toString();
            url_string += TokenController.getAccessToken(context);

            JSONObject jsonObject;
            jsonObject = WebserviceController.getNewInstance().callWebService(url_string, true);

            if (jsonObject == null) {
                return false;
            } else {
                if (!jsonObject.isNull("err_code") && jsonObject.getInt("err_code") != 0) {
                    return false;
                } else {
                    // getBoolean throws when the key is missing, and the catch turns that into
                    // false.
                    return jsonObject.getBoolean("entitlements_updated");
                }
            }
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Fetches the last_issue of a product from a relative URL and returns it as an Issue with
     * sample_pages set, or null on a null reply, a non-zero err_code or any exception. A null from
     * saveFromJsonIntoIssue makes setSamplePages throw, which also returns null.
     */
    public Issue retrieveIssueDetails(Context context, String lastIssueUrl) {
        JSONObject lastFascicoloJson = null;

        try {
            String base_url = MobileReplicaController.getNewInstance().getUserDomainRedirect(context);
            String url = base_url + lastIssueUrl + TokenController.getAccessToken(context);
            JSONObject resultRequest = WebserviceController.getNewInstance().callWebService(url, true);

            if (resultRequest == null) {
                return null;
            } else if (!resultRequest.isNull("err_code") && resultRequest.getInt("err_code") != 0) {
                // The mapped error resource is looked up and discarded; the caller only sees null.
                Common.getErrorDescr(context, resultRequest.getInt("err_code"));
                return null;
            } else {
                Issue fascicolo = new Issue();

                lastFascicoloJson = resultRequest.getJSONObject("last_issue");
                fascicolo = MobileReplicaController.getNewInstance().saveFromJsonIntoIssue(fascicolo, lastFascicoloJson, resultRequest.optString("prod_code"), resultRequest.optString("prod_title"));
                // sample_pages is read only for the last issue; a missing value becomes 0.
                fascicolo.setSamplePages(lastFascicoloJson.optInt("sample_pages"));  // solo per il fascicolo.. last_issue

                return fascicolo;
            }
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * In the background, on Wi-Fi and with the automatic download preference on, re-downloads a
     * product's latest issue when its hash differs from the hash of the copy on the device. It
     * needs DataHolder.mEdicolaProducts from a prior level 1 load and does nothing without it.
     */
    public void downloadLatestIssues(final Context mContext) {
        new BackgroundManager().execute(new BackgroundTask<Void, Void>() {
            @Override
            public Void call() {
                try {
                    // Without a Wi-Fi connection the task ends before touching preferences or the
                    // network.
                    if (!SettingsController.wifiConnection(mContext))
                        return null;

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    boolean autoDownload = prefs.getBoolean(mContext.getString(R.string.pref_automatic_download_title), false);
                    // The preference defaults to false, so automatic downloads stay off until the
                    // user enables them.
                    if (!autoDownload || DataHolder.mEdicolaProducts == null) return null;

                    Issue[] downloadedIssues = PDFController.getInstance().getProductsLastIssue(mContext);
                    if (downloadedIssues != null) {
                        for (Issue downIssue : downloadedIssues) {
                            for (int i = 0; i < DataHolder.mEdicolaProducts.size(); i++) {
                                Product product = DataHolder.mEdicolaProducts.get(i);
                                if (product.getProductCode().equals(downIssue.getProdCode())) {
                                    // Equal hashes mean the device already holds the latest issue,
                                    // so nothing is downloaded for this product.
                                    if (!product.getLastIssueHash().equals(downIssue.getLastIssueHash())) {
                                        Issue issueToDownload = MobileReplicaController.getNewInstance().retrieveIssueDetails(mContext, product.getLastIssueUrl());
                                        // When the details can't be fetched, the break leaves the
                                        // product search and the loop moves on to the next
                                        // downloaded issue.
                                        if (issueToDownload == null)
                                            break;
                                        if (issueToDownload.getCover() == null) {
                                            // The cover URL is the domain, the image path and the
                                            // cover_command resource; the hash serves as the cache
                                            // file name. The empty store argument means no demo
                                            // copy is made.
                                            final Bitmap coverBmp = MobileReplicaController.getNewInstance().downloadIssueCover(mContext, MobileReplicaController.getNewInstance().getUserDomainRedirect(mContext) +
                                                    issueToDownload.getImageUrl() + mContext.getString(R.string.cover_command), issueToDownload.getLastIssueHash(), "");

                                            if (coverBmp != null)
                                                issueToDownload.setCover(Common.convertBitmapToByteArray(mContext, coverBmp));
                                        }
                                        // Only the result "DONE" leads to processing attachments
                                        // and inserting the issue record; any other result skips
                                        // both.
                                        String result = PDFController.getInstance().downloadPDF(mContext, issueToDownload.getPdfUrl(), issueToDownload.getPdfFileName(), issueToDownload.getPdfSize(), null);
                                        if (result.equals("DONE")) {
                                            PDFController.getInstance().manageDocumentsAttachments(mContext, issueToDownload);
                                            PDFController.getInstance().insertIssue(mContext, issueToDownload);
                                        }
                                    }
                                    // After the first product with a matching code, the search
                                    // stops whether or not a download happened.
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });

    }

    /**
     * Fills in CDS data for old downloaded issues that have no hash, once per install: a stored
     * MIGRATION_DONE of true skips it. The database is opened and closed on the calling thread
     * before the background work starts.
     */
    public void migrateToEdicolaMaterial(final Context context) {
        try {
            boolean migrationDone = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("MIGRATION_DONE", false);
            if (migrationDone) return;

            MRDBAdapter mDBAdapter = new MRDBAdapter();
            // Opening here, before the task starts, lets any creation or opening of the database
            // happen on the calling thread.
            mDBAdapter.createOrOpenDB(context);
            mDBAdapter.close();

            new BackgroundManager().execute(new BackgroundTask<Void, Void>() {
                @Override
                public Void call() {
                    MRDBAdapter mDBAdapter = new MRDBAdapter();
                    mDBAdapter.createOrOpenDB(context);
                    // Starting at true marks the migration done when no issue needs an update or
                    // the list is empty.
                    boolean migrationDone = true;
                    Issue[] downloadedIssues = mDBAdapter.getAllIssues();
                    if (downloadedIssues != null) {
                        for (Issue issue : downloadedIssues) {
                            // Issues whose file name contains "Demo" are never sent to the
                            // service, even without a hash.
                            if (TextUtils.isEmpty(issue.getLastIssueHash()) && !issue.getPdfFileName().contains("Demo")) {
                                Issue cdsIssue = getCdsPdfInfo(context, issue);
                                if (cdsIssue != null) {
                                    mDBAdapter.updateIssue(cdsIssue);
                                    migrationDone = true;
                                } else
                                    migrationDone = false;
                            }
                        }
                    }
                    mDBAdapter.close();
                    // vale l'esito dell'ultimo fascicolo aggiornato
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("MIGRATION_DONE", migrationDone).commit();
                    return null;
                }
            });
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Looks up one issue by "<id>.pdf" and copies the first element of the reply's "issues" array
     * into the given issue, returning that same object. Returns null on a null reply, a non-zero
     * err_code or any exception, such as an empty array.
     */
    private Issue getCdsPdfInfo(Context context, Issue issue) {
        try {
            String url_string;
            String base_url = getUserDomainRedirect(context);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appFlavour = packageInfo.versionName;

            // The item_info resource is filled with the version name, the app id and the issue id
            // with ".pdf" appended.
            url_string = base_url + context.getString(R.string.item_info, appFlavour, DataHolder.mAppId,
                    issue.getId() + ".pdf");
            url_string += TokenController.getAccessToken(context);

            JSONObject jsonObject;
            jsonObject = WebserviceController.getNewInstance().callWebService(url_string, true);

            if (jsonObject == null)
                return null;

            if (jsonObject.isNull("err_code") || jsonObject.getInt("err_code") == 0) {
                JSONArray jsonArray = jsonObject.getJSONArray("issues");
                // Only the first array entry is used; an empty array throws here and the method
                // returns null.
                JSONObject issueJson = jsonArray.getJSONObject(0);
                issue.setCategory(issueJson.optString("category"));
                issue.setPdfSize(issueJson.getInt("download_size"));
                issue.setIssueTitle(issueJson.getString("issue_title"));
                issue.setIssueDate(new Date(issueJson.getLong("issue_timestamp") * 1000));
                issue.setIssueTitleSuffix(issueJson.optString("issue_title_suffix"));
                issue.setIssueNumber(issueJson.optString("issue_number"));
                issue.setIssueYear(issueJson.optString("issue_year"));
                issue.setProdCode(issueJson.optString("prod_code"));
                issue.setImageUrl(issueJson.getString("cover_url"));
                // filename fino all'ultimo punto
                issue.setId(issueJson.getString("download_filename").substring(0, issueJson.getString("download_filename").lastIndexOf('.')));
                issue.setLastIssueHash(issueJson.optString("issue_hash"));
                return issue;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Clears in this order: downloaded documents, the access token, the current user row, the
     * cache, and then the in-memory user. An exception from one step, such as the database delete,
     * skips the steps after it.
     */
    public static void logout(Context context)
    {
        PDFController.getInstance().deleteAll(context);
        TokenController.clearToken(context);
        MobileReplicaController.getNewInstance().deleteCurrentUser(context);
        Common.deleteCache(context);
        DataHolder.mUser = "";
    }
}
