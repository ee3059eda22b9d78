/*
 * Shows the subscription options of the product in DataHolder.mProductToPurchase as a two-column
 * grid of cards, and drives the purchase of the card the user taps. A tap stores the chosen
 * StoreInfo in mPurchasedProduct. An anonymous user is first sent to RegistrationActivity, whose
 * result can fill the credentials into the purchase URL. Then validateToken runs a background
 * token check, and only when that passes does launchPurchaseFlow open billing. PurchaseManager
 * reports back through onPurchaseFlowFinished, which records a successful purchase and hands it to
 * HandlePurchaseTask. DataHolder.mRegistrationAdvance is shared state that decides which Flurry
 * cancel event is logged.
 */
package it.gear.mobilereplica.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;

import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.TokenController;
import it.gear.mobilereplica.inappmanager.Base64;
import it.gear.mobilereplica.inappmanager.InappController;
import it.gear.mobilereplica.inappmanager.PurchaseManager;
import it.gear.mobilereplica.model.StoreInfo;
import it.gear.mobilereplica.tasks.BackgroundManager;
import it.gear.mobilereplica.tasks.BackgroundTask;
import it.gear.mobilereplica.tasks.HandlePurchaseTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.wki.edicolapro.R;

import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Gestisce l'acquisto delle sottoscrizioni
 */
public class SubscriptionActivity extends AppCompatActivity implements PurchaseManager.PurchaseProcedureListener, Callbacks.PurchasedDataUpdateListener {

    /**
     * Marks the RegistrationActivity result in onActivityResult; results with any other request
     * code go to the superclass.
     */
    private static final int REGISTER_USER_REQUEST_CODE = 8235;

    /**
     * The options the adapter shows, taken from DataHolder in initLayout; it stays null when no
     * product is set, so the grid shows nothing.
     */
    private List<StoreInfo> mProducts;
    /**
     * The option being bought, set by a card tap or by resuming an interrupted purchase. The
     * registration result, the billing launch and the purchase result all read it, so it must be
     * set before any of them run.
     */
    private StoreInfo mPurchasedProduct;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_layout);

        // Runs on every creation, so the grid is rebuilt and an interrupted purchase can be
        // resumed each time.
        initLayout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REGISTER_USER_REQUEST_CODE) {

            // A successful registration always goes on to token validation; a canceled one only
            // logs the cancel event and billing never starts.
            if (resultCode == RESULT_OK) {
                try {

                    // The URL changes only when a non-empty username came back. The empty "user=&"
                    // and "pwd=&" parameters are filled with URL-encoded values, so a user "a b"
                    // turns "user=&" into "user=a+b&".
                    if (data != null && StringUtils.isNotEmpty(data.getStringExtra("USERNAME"))) {
                        //se l'utenza è stata compilata, la settiamo
                        String purchaseUrl = mPurchasedProduct.getPurchaseUrl();
                        purchaseUrl = purchaseUrl.replace("user=&", "user=" + URLEncoder.encode(data.getStringExtra("USERNAME"), "utf-8") + "&");
                        purchaseUrl = purchaseUrl.replace("pwd=&", "pwd=" + URLEncoder.encode(data.getStringExtra("PASSWORD"), "utf-8") + "&");
                        mPurchasedProduct.setPurchaseUrl(purchaseUrl);
                    }

                    //effettuiamo la validazione del token e poi lanciamo al flusso di acquisto
                    validateToken();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == RESULT_CANCELED) {
                //annullato l'acquisto
                sendFlurryCancelEvent(mPurchasedProduct.getStoreProductId());
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPurchaseFlowFinished(PurchaseManager.PurchaseStatus purchaseStatus, String purchaseStatusMessage, String purchaseToken, String purchasedProduct, long purchaseTime) {

        // Receives the billing outcome from PurchaseManager. When the user cancels, it logs the
        // cancel event and closes with RESULT_OK and no dialog.
        try {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("Product ID", purchasedProduct);

            // Apart from a user cancel, every non-success status shows a dialog. PENDING shows
            // only the pending text; any other status shows the canceled text followed by the
            // status message and is logged as a failure.
            if (purchaseStatus != PurchaseManager.PurchaseStatus.SUCCESS) {

                //se l'acquisto è stato cancellato, chiudiamo semplicemente l'attività
                if (purchaseStatus == PurchaseManager.PurchaseStatus.USER_CANCELED) {
                    sendFlurryCancelEvent(purchasedProduct);
                    setResult(Activity.RESULT_OK);
                    finish();
                    return;
                }

                // The prefix is built before the PENDING check, which then replaces the whole
                // message.
                purchaseStatusMessage = getString(R.string.inapp_purchase_canceled) + ": " + purchaseStatusMessage;

                //pending
                if (purchaseStatus == PurchaseManager.PurchaseStatus.PENDING)
                    purchaseStatusMessage = getString(R.string.inapp_purchase_pending);
                else
                    FlurryAgent.logEvent(getString(R.string.flurry_purchase_failed), parameters);

                // The activity closes with RESULT_OK only when the user dismisses the message.
                MobileReplicaDialog dialog = new MobileReplicaDialog(this, purchaseStatusMessage, getString(R.string.button_ok), v -> {
                    setResult(Activity.RESULT_OK);
                    finish();
                });
                dialog.show();
            } else {
                FlurryAgent.logEvent(getString(R.string.flurry_end_purchase_event), parameters);

                // The expiry is the purchase time plus the subscription length in milliseconds; 90
                // days adds 90 × 86,400,000 = 7,776,000,000 ms.
                long expireTimeMillis = purchaseTime + TimeUnit.MILLISECONDS.convert(mPurchasedProduct.getSubscriptionDays(), TimeUnit.DAYS);
                // The receipt for the token is stored locally with the purchase and expiry times.
                // It is then Base64-encoded, appended to the purchase URL and sent by
                // HandlePurchaseTask on the background executor, with this activity as listener.
                String purchasePayload = InappController.getTestPurchaseReceipt(this, purchaseToken);
                InappController.updatePurchaseInfo(this, purchasedProduct, purchasePayload, purchaseTime, expireTimeMillis, mPurchasedProduct.getSubscriptionDays());
                new BackgroundManager().execute(new HandlePurchaseTask(SubscriptionActivity.this, mPurchasedProduct.getPurchaseUrl() + Base64.encode(purchasePayload.getBytes()), purchasedProduct, this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the activity once the purchased data has been updated, passing isToc back to the
     * caller as the REFRESH extra.
     */
    @Override public void onPurchasedDataUpdated(boolean isToc) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("REFRESH", isToc);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    //--------------------------------------------------------- PRIVATE METHODS ----------------------------------------------------------

    /**
     * Inizializza il layout
     */
    private void initLayout() {

        // Resetting the registration step here means a later cancel event reflects only the
        // progress made since this screen opened.
        try {
            //resettiamo lo status
            DataHolder.mRegistrationAdvance = 0;

            // With no product to sell, the screen stays empty.
            if (DataHolder.mProductToPurchase == null)
                return;

            setTitle(DataHolder.mProductToPurchase.getProductTitle());
            mProducts = DataHolder.mProductToPurchase.getStoreInfos();

            GridLayoutManager mLayoutManager = new GridLayoutManager(this, 2);
            RecyclerView recyclerView = findViewById(R.id.subscription_formulas);
            recyclerView.setLayoutManager(mLayoutManager);
            SubscriptionActivity.RecyclerViewAdapter adapter = new SubscriptionActivity.RecyclerViewAdapter();
            recyclerView.setAdapter(adapter);
            recyclerView.setNestedScrollingEnabled(false);

            //verifichiamo se esiste un acquisto in sospeso
            String prodoctToPurchase = PreferenceManager.getDefaultSharedPreferences(this).getString("INTERRUPTED_PURCHASE_ITEM", "");
            // An interrupted purchase is resumed only when both preferences are set. Each option
            // whose store id matches becomes mPurchasedProduct and starts token validation. Both
            // keys are removed afterwards, whether or not a match was found, so the resume is
            // tried only once.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("CHECK_PENDING_PURCHASE", false) && !prodoctToPurchase.isEmpty()) {
                for (StoreInfo sinfo : mProducts) {
                    if (sinfo.getStoreProductId().equals(prodoctToPurchase)) {
                        mPurchasedProduct = sinfo;

                        //validiamo il token prima di far partire l'acquisto
                        validateToken();
                    }
                }

                //resettiamo la preferenza
                PreferenceManager.getDefaultSharedPreferences(this).edit().remove("INTERRUPTED_PURCHASE_ITEM").remove("CHECK_PENDING_PURCHASE").apply();
            }
        } catch (Exception e) {
            // Exceptions during setup are swallowed, leaving whatever part of the screen was
            // already built.
            e.getMessage();
        }
    }

    /**
     * Esegue la validazione del token e poi lancia il flusso di acquisto
     */
    private void validateToken() {

        //lanciamo il task di background per la validazione del token
        BackgroundManager bm = new BackgroundManager();
        // call() runs the token check in the background and passes its code to onPostExecute. A
        // code of -1 stops the flow without a message; any other code opens billing.
        bm.execute(new BackgroundTask<Void, Integer>() {

            @Override
            public Integer call() {
                return TokenController.validateAccessToken(SubscriptionActivity.this, true);
            }

            @Override
            public void onPostExecute(Integer retCode) {
                if (retCode == -1)
                    return;

                launchPurchaseFlow();
            }
        });
    }

    /**
     * Lancia il flusso di acquisto
     */
    private void launchPurchaseFlow() {

        try {

            // Billing uses the store details of mPurchasedProduct with this activity as listener,
            // so the outcome arrives in onPurchaseFlowFinished.
            PurchaseManager.getInstance().launchBillingFlow(SubscriptionActivity.this, mPurchasedProduct.getStoreDetails(), SubscriptionActivity.this);

            Map<String, String> prodIdParam = new HashMap<>();
            prodIdParam.put("Product ID", mPurchasedProduct.getStoreProductId());

            //flurry
            String[] userData = MobileReplicaController.getNewInstance().getUserData(SubscriptionActivity.this);
            // The "registered" event is logged only when user data exists and its first entry is
            // not the literal text "null"; the start event is always logged.
            if (userData != null && !userData[0].equals("null"))
                FlurryAgent.logEvent(getString(R.string.flurry_purchase_registered), prodIdParam);
            FlurryAgent.logEvent(getString(R.string.flurry_start_purchase_event), prodIdParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logga l'evento di annullamento acquisto con Flurry
     *
     * @param prod id del prodotto
     */
    private void sendFlurryCancelEvent(String prod) {

        Map<String, String> prodIdParam = new HashMap<>();
        prodIdParam.put("Product ID", prod);

        // Maps the registration step reached to a cancel event: 1 gives registration, 2 privacy, 3
        // acknowledgement, and any other value the generic event.
        if (DataHolder.mRegistrationAdvance == 2)
            FlurryAgent.logEvent(getString(R.string.flurry_purchase_cancelled_privacy), prodIdParam);
        else if (DataHolder.mRegistrationAdvance == 1)
            FlurryAgent.logEvent(getString(R.string.flurry_purchase_cancelled_registration), prodIdParam);
        else if (DataHolder.mRegistrationAdvance == 3)
            FlurryAgent.logEvent(getString(R.string.flurry_purchase_cancelled_acknowledgement), prodIdParam);
        else
            FlurryAgent.logEvent(getString(R.string.flurry_purchase_cancelled), prodIdParam);
    }

    //----------------------------------------------------------- ADAPTER ----------------------------------------------------------

    public class RecyclerViewAdapter extends RecyclerView.Adapter<SubscriptionActivity.RecyclerViewHolder> {
        @Override
        public SubscriptionActivity.RecyclerViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // Each card is inflated from subscription_formula_card_layout without being attached,
            // as RecyclerView adds it itself.
            View sView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.subscription_formula_card_layout, parent, false);
            return new SubscriptionActivity.RecyclerViewHolder(sView);
        }

        @Override
        public void onBindViewHolder(final SubscriptionActivity.RecyclerViewHolder holder, int position) {

            StoreInfo si = mProducts.get(position);
            holder.mPrice.setText(si.getStorePrice().replace(",","."));
            // Commas become dots, everything except digits and dots is dropped, and the total is
            // divided by whole 30-day months using integer division, so 365 days counts as 12. For
            // "29,99 €" with a non-breaking space and 90 days, this gives 29.99 / 3 = 9.9966, cut
            // down by "##.##" to "9.99" and followed by the text after the last non-breaking
            // space, "€".
            float monthlyprice = Float.parseFloat(si.getStorePrice().replace(",", ".").replaceAll("[^\\.0123456789]","")) / (si.getSubscriptionDays() / 30);
            DecimalFormat df = new DecimalFormat("##.##");
            df.setRoundingMode(RoundingMode.DOWN);
            holder.mMonthPrice.setText(df.format(monthlyprice).replace(",", ".") + " " + StringUtils.substringAfterLast(si.getStorePrice(), "\u00A0") + " " + getString(R.string.per_month_subscription));

            // The number of days picks the card title and ribbon label. 90, 180 and 365 have their
            // own texts; any other length is shown as monthly.
            switch (si.getSubscriptionDays()) {
                case 90:
                    holder.mTitle.setText(getString(R.string.quarterly_subscription));
                    holder.mRibbon.setImageBitmap(addBitmapEffects(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon), getString(R.string.three_month)));
                    break;
                case 180:
                    holder.mTitle.setText(getString(R.string.semiannual_subscription));
                    holder.mRibbon.setImageBitmap(addBitmapEffects(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon), getString(R.string.six_month)));
                    break;
                case 365:
                    holder.mTitle.setText(getString(R.string.yearly_subscription));
                    holder.mRibbon.setImageBitmap(addBitmapEffects(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon), getString(R.string.twelve_month)));
                    break;
                default:
                    holder.mTitle.setText(getString(R.string.monthly_subscription));
                    holder.mRibbon.setImageBitmap(addBitmapEffects(BitmapFactory.decodeResource(getResources(), R.drawable.ribbon), getString(R.string.one_month)));
            }

            // The position is kept in the button's tag so the listener reads the option that is
            // current for this holder when tapped.
            holder.mSubscribe.setTag(position);
            holder.mSubscribe.setOnClickListener(view -> {
                int subPosition = (Integer) view.getTag();
                mPurchasedProduct = mProducts.get(subPosition);

                String[] userData = MobileReplicaController.getNewInstance().getUserData(SubscriptionActivity.this);

                //se l'utente non è loggato, facciamo partire l'activity di registrazione
                if (userData == null || userData[0].equals("null")) {
                    DataHolder.mRegistrationAdvance = 1;

                    Intent registerIntent = new Intent(SubscriptionActivity.this, RegistrationActivity.class);
                    registerIntent.putExtra("HANDLE_PURCHASE", true);
                    registerIntent.putExtra("TITLE", DataHolder.mProductToPurchase.getProductTitle());
                    registerIntent.putExtra("PROD_ID", mPurchasedProduct.getStoreProductId());
                    startActivityForResult(registerIntent, REGISTER_USER_REQUEST_CODE);
                } else {
                    validateToken();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero when no options were loaded, so the grid shows no cards.
            return mProducts == null ? 0 : mProducts.size();
        }

        // Copia l'immagine del nastro e vi disegna sopra la scritta ruotata
        private  Bitmap addBitmapEffects(Bitmap src, String subsText)
        {
            // A ribbon image that failed to decode gives no bitmap instead of an exception.
            if( src == null)
            {
                return null;
            }

            Paint bitmapPaint = new Paint();
            bitmapPaint.setDither(true);
            bitmapPaint.setFilterBitmap(true);

            // The text is drawn on a new bitmap of the same size and config, so the decoded source
            // is left untouched; a fresh source is decoded on every bind.
            Bitmap resultBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(src, 0, 0, bitmapPaint);

            //se abbiamo una stringa significa che dobbiamo aggiungere un timbro sull'immagine
            if (!TextUtils.isEmpty(subsText)) {

                Paint textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.subs_card_ribbon_text_size));
                textPaint.setColor(Color.WHITE);
                textPaint.setStrokeWidth(3);

                int startX = getResources().getDimensionPixelOffset(R.dimen.subs_card_ribbon_x);
                int startY = getResources().getDimensionPixelOffset(R.dimen.subs_card_ribbon_y);

                // The canvas is rotated 45 degrees around the text start point so the label is
                // drawn diagonally; save and restore limit the rotation to this text.
                canvas.save();
                canvas.rotate(45, startX, startY);
                canvas.drawText(subsText, startX, startY, textPaint);
                canvas.restore();
            }

            return resultBitmap;
        }
    }

    public class RecyclerViewHolder extends RecyclerView.ViewHolder {

        ImageView mRibbon;
        TextView mPrice;
        TextView mMonthPrice;
        TextView mSubscribe;
        TextView mTitle;

        /**
         * Looks up the card's views once per holder, so binding does not search the layout again.
         */
        RecyclerViewHolder(View view) {
            super(view);
            mRibbon = view.findViewById(R.id.padge);
            mPrice = view.findViewById(R.id.total_price);
            mMonthPrice = view.findViewById(R.id.month_price);
            mSubscribe = view.findViewById(R.id.purchase_button);
            mTitle = view.findViewById(R.id.card_header_inner_simple_title);
        }
    }
}
