/*
 * Handles the access and refresh tokens of the login flow. onTokensReceived parses a login result,
 * reads the user name and expiry from the JWT's header and payload after dropping its signature
 * part, and decides between a silent update, a forced-logout dialog or a new login. The tokens
 * live in default shared preferences; validateAccessToken and renewToken report their state with
 * the TokenStatus numbers and renew through WebserviceController. DataHolder.mUser being empty
 * counts as no user logged in, for every check here.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;

import it.gear.mobilereplica.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class TokenController {

    private static final String REFRESH_TOKEN = "REFRESH_TOKEN";
    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";

    /**
     * Set to true by updateTokens each time tokens are saved, and used to tell a session started
     * through tokens. clearToken leaves it set.
     */
    private static final String ONE_ID_LOGIN = "ONE_ID_LOGIN";

    /**
     * result must hold two comma-separated key=value parts, access token first; for example
     * "a=xxx,r=yyy" gives access "xxx" and refresh "yyy". Any exception, such as fewer than two
     * parts, is only printed.
     */
    public static void onTokensReceived(Context context, String result, LoginDialog.LoginStatusListener loginStatusListener) {
        try {
            String[] split = result.split(",");
            String accessToken = StringUtils.substringAfter(split[0], "=");
            String refreshToken = StringUtils.substringAfter(split[1], "=");
            Token token = decryptToken(accessToken);
            if (token != null) {
                String appPackageName = context.getPackageName();
                // The code treats user[0] as the stored user name and user[1] as the package it
                // was saved for; the string "null" marks a missing value.
                String[] user = MobileReplicaController.getNewInstance().getUserData(context);
                // If a user is stored for this package: the same user only gets new tokens, with
                // no listener call. A different user, when a token session already existed, gets
                // the tokens cleared and a forced logout. In every other case it counts as a new
                // login.
                if ((!user[0].equals("null") || !user[1].equals("null")) && user[1].equals(appPackageName)) {
                    if (token.username.equals(user[0])) {
                        updateTokens(context, accessToken, refreshToken);
                    } else {
                        boolean renewToken = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ONE_ID_LOGIN, false);
                        if (renewToken) {
                            clearToken(context);
                            MobileReplicaDialog mobileReplicaDialog = new MobileReplicaDialog(
                                    context,
                                    context.getString(R.string.renew_session_title),// title
                                    String.format(context.getString(R.string.renew_user_not_match), user[0]),
                                    context.getString(R.string.logout),
                                    v -> {
                                        MobileReplicaController.logout(context);
                                        if (loginStatusListener != null) {
                                            loginStatusListener.onLoginStatusChangedListener(false);
                                        }
                                    }
                            );
                            // Not cancelable, so the logout button is the only way to close it.
                            mobileReplicaDialog.setCancelable(false);
                            mobileReplicaDialog.show();
                        } else {
                            onLoginSuccess(context, accessToken, refreshToken, token.username, loginStatusListener);
                        }
                    }
                } else {
                    onLoginSuccess(context, accessToken, refreshToken, token.username, loginStatusListener);
                }
            } else if (result.contains("err_descr")) {
                new MobileReplicaDialog(context, result.substring(result.lastIndexOf("=")+1).replace("%20", " ")).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onLoginSuccess(Context context, String accessToken, String refreshToken, String username, LoginDialog.LoginStatusListener loginStatusListener) {
        // Tokens are saved before the user data and the listener call, so the listener already
        // finds them in preferences.
        updateTokens(context, accessToken, refreshToken);
        MobileReplicaController.getNewInstance().saveUserData(context, username, context.getPackageName(), true);
        if (loginStatusListener != null) {
            loginStatusListener.onLoginStatusChangedListener(true);
        }
    }

    public static String getAccessToken(Context context) {
        String accessToken = loadAccessToken(context);
        // Gives a query fragment to append to URLs. It is empty when no user is logged in, even if
        // a token is stored; with a user but no token it gives "&access_token=".
        return StringUtils.isEmpty(DataHolder.mUser) ? "" : ("&access_token=" + accessToken);
    }

    public static String loadAccessToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ACCESS_TOKEN, "");
    }

    public static void clearToken(Context context) {
        // commit writes at once, so a check right after sees the tokens gone. ONE_ID_LOGIN is not
        // removed.
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .remove(ACCESS_TOKEN)
                .remove(REFRESH_TOKEN)
                .commit();
    }

    /**
     * Returns a TokenStatus value. If a user is logged in but no token session exists, it renews
     * with the dialog only when showDialog is set and otherwise gives -1. Otherwise no user or no
     * stored token gives 0, an unparseable or expired token is renewed, and a token still in date
     * gives 1.
     */
    public static int validateAccessToken(Context context, boolean showDialog) {
        int validation = -1;
        boolean renewToken = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ONE_ID_LOGIN, false);
        if (!StringUtils.isEmpty(DataHolder.mUser) && !renewToken) {
            validation = showDialog ? renewToken(context, true) : validation;
        } else {
            String accessToken = loadAccessToken(context);
            if (StringUtils.isEmpty(DataHolder.mUser) || StringUtils.isEmpty(accessToken)) {
                validation = 0;
            } else {
                Token token = decryptToken(accessToken);
                // compareTo ≤ 0 means an exp equal to now already counts as expired.
                if (token == null || token.expireDate.compareTo(new Date()) <= 0) {
                    validation = renewToken(context, showDialog);
                } else {
                    validation = 1;
                }
            }
        }
        return validation;
    }

    /**
     * Gives 0 without a user, 1 when renewal works, and -1 otherwise.
     */
    public static int renewToken(Context context, boolean showDialog) {
        if (StringUtils.isEmpty(DataHolder.mUser)) {
            return 0;
        }
        if (onRenewToken(context)) {
            return 1;
        }
        if (showDialog) {
            // Posted to the main looper so the dialog can be shown even when this runs on a worker
            // thread. The renew button opens the login page in an external browser.
            new Handler(Looper.getMainLooper()).postDelayed(() -> new MobileReplicaDialog(
                    context,
                    context.getString(R.string.renew_session_title),
                    context.getString(R.string.renew_user_session),
                    context.getString(R.string.button_renew),
                    v -> Common.goToExternalBrowser(context, context.getString(R.string.one_id_login)),
                    context.getString(R.string.button_cancel),
                    null)
                    .show(), 500);
        }
        return -1;
    }

    /**
     * Fills the renew URL pattern with the refresh and then the access token and calls it over the
     * network, so it must run off the main thread. It succeeds only when the JSON reply has no
     * err_code and does carry a refresh-token; a failed call gives null and so false.
     */
    private static boolean onRenewToken(Context context) {
        boolean success = false;
        String accessToken = loadAccessToken(context);
        String refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString(REFRESH_TOKEN, "");
        String url = context.getString(R.string.one_id_renew, refreshToken, accessToken);
        JSONObject jsonObject = WebserviceController.getNewInstance().callWebService(url, true);
        if (jsonObject != null && jsonObject.isNull("err_code") && !jsonObject.isNull("refresh-token")) {
            accessToken = jsonObject.optString("access-token");
            refreshToken = jsonObject.optString("refresh-token");
            success = true;
            updateTokens(context, accessToken, refreshToken);
        }
        return success;
    }

    /**
     * Saves both tokens together and marks the session as a token login. commit writes at once, so
     * a following loadAccessToken sees the new token.
     */
    private static void updateTokens(Context context, String accessToken, String refreshToken) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString(ACCESS_TOKEN, accessToken)
                .putString(REFRESH_TOKEN, refreshToken)
                .putBoolean(ONE_ID_LOGIN, true)
                .commit();
    }

    /**
     * Splits the JWT at its dots and rebuilds "header.payload." with an empty signature, so the
     * parser reads it without a key. exp is in seconds and is multiplied by 1000; for example exp
     * 60 becomes 60000 ms. Fewer than two parts, or a missing sub or exp, throws and gives null.
     */
    private static Token decryptToken(String accessToken) {
        Token token = null;
        try {
            String[] tokens = accessToken.split("\\.");
            token = new Token();
            String unsignedToken = tokens[0] + "." + tokens[1] + ".";
            Jwt jwt = Jwts.parserBuilder().build().parseClaimsJwt(unsignedToken);
            token.username = ((Claims) jwt.getBody()).get("sub", String.class).trim();
            token.expireDate = new Date(((Claims) jwt.getBody()).get("exp", Long.class) * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            token = null;
        }
        return token;
    }

    /**
     * Makes the stored access token read as expired while keeping its subject and issuer. A new
     * unsigned JWT with exp 0 is built, and its payload is joined to the original header; the
     * refresh token is kept. The result has two parts, which decryptToken still parses, so the
     * next validateAccessToken sees an expired token and renews it.
     */
    public static void resetExpireDate(Context context) {
        try {
            String accessToken = loadAccessToken(context);
            if (StringUtils.isNotEmpty(accessToken)) {
                String[] tokens = accessToken.split("\\.");
                String unsignedToken = tokens[0] + "." + tokens[1] + ".";
                Jwt jwt = Jwts.parserBuilder().build().parseClaimsJwt(unsignedToken);
                String subject = ((Claims) jwt.getBody()).get("sub", String.class).trim();
                String payload = Jwts.builder()
                        .setSubject(subject)
                        .setExpiration(new Date(0))
                        .setIssuer(((Claims) jwt.getBody()).getIssuer())
                        .compact();
                String expiredAccessToken = payload.split("\\.")[1];
                updateTokens(context, tokens[0] + "." + expiredAccessToken, PreferenceManager.getDefaultSharedPreferences(context).getString(REFRESH_TOKEN, ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Names for the int results of validateAccessToken and renewToken. It is kept only in source,
     * as a marker for those int values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TokenStatus {
        int NONE = 0;
        int VALID = 1;
        int EXPIRED = -1;
    }

    /**
     * Filled by decryptToken: the trimmed sub claim and the exp claim as a Date.
     */
    public static class Token {
        public String username;
        public Date expireDate;
    }

}
