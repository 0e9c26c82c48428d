/*
 * Runs a subscription paywall on the Play Billing client. On create it connects, queries three
 * subscription products by the ids in productIds, stores each product's first offer token in Prefs
 * and, after a two-second delay, hands the details to a RecyclerView adapter whose clicks come
 * back through onProductClick. Purchases and existing subscriptions are acknowledged, and a
 * successful acknowledgement records the token, product id and display name in Prefs, then
 * restarts the activity. A bottom sheet reads those Prefs values to offer upgrade or downgrade
 * flows that replace the stored purchase token. The processing flag is set when an async billing
 * step starts and cleared in its callback; it is read only on back press.
 */
package com.daldario.coloring.club;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SubscriptionAdapter;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;

import listeners.OnProductClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import util.Prefs;

public class SubscriptionActivity extends AppCompatActivity implements OnProductClickListener {
  private BillingClient billingClient;
  /**
   * Filled in initViews with three ids in a fixed order (week, month, year); indexes 0, 1 and 2
   * stand for those three plans throughout the class.
   */
  private List<String> productIds;
  /**
   * The adapter is given this same list, so a position from onProductClick indexes directly into
   * it.
   */
  private List<ProductDetails> products;
  /**
   * Posts the delayed product display and the delayed restart, each 2000 ms after its trigger.
   */
  private Handler handler;
  private SubscriptionAdapter adapter;
  private ProgressBar progressBar;
  private RecyclerView recyclerView;
  private boolean processing = false;
  private FirebaseAnalytics analytics;
  private TextView manageSubView, restoreView;
  private Button dismissButton;

  @Override
  public void onProductClick(int position) {
    // Position comes from the adapter built over this products list, so both share indexes.
    launchPurchase(products.get(position));
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // finish is called here only while no billing step has marked processing.
    if (!processing) {
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_subscriptions);
    analytics = FirebaseAnalytics.getInstance(this);

    // The same string is used both as the item id and as the event name.
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "loaded_purchase_activity");
    analytics.logEvent("loaded_purchase_activity", bundle);

    // Must run before any billing call, because queryProducts and the purchase callbacks read
    // productIds and products, which initViews creates.
    initViews();
    handler = new Handler();
    processing = true;

    // Results of flows launched with this client go to onPurchasesUpdated.
    billingClient =
        BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener((billingResult, list) -> onPurchasesUpdated(billingResult, list))
            .build();

    // Connecting is asynchronous; products are queried only when setup finishes with OK, so a
    // failed setup leaves the list empty.
    startBillingConnection();

    restoreView.setOnClickListener(
        view -> {
          onRestoreClicked(view);
        });
    dismissButton.setOnClickListener(
        view -> {
          onDismissClicked(view);
        });
    manageSubView.setOnClickListener(
        view -> {
          onManageClicked(view);
        });
  }

  private void onRestoreClicked(View view) {
    restorePurchases();
  }

  private void onDismissClicked(View view) {
    finish();
  }

  private void onManageClicked(View view) {
    showManageSheet();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, including the first, to pick up PURCHASED subscriptions that were
    // never acknowledged.
    billingClient.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder().setProductType("subs").build(),
        (billingResult, list) -> {
          handleExistingPurchases(billingResult, list);
        });
  }

  private void handleExistingPurchases(BillingResult billingResult, List<Purchase> purchases) {
    // On a non-OK response the list is skipped, but processing is still cleared.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      for (Purchase purchase : purchases) {
        // Pending and already acknowledged purchases are left alone.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
            && !purchase.isAcknowledged()) {
          acknowledgePurchase(purchase);
        }
      }
    }
    processing = false;
  }

  /**
   * Only a successful setup leads to a product query; the disconnect callback is empty, so no
   * reconnection happens here.
   */
  void startBillingConnection() {
    processing = true;

    billingClient.startConnection(
        new BillingClientStateListener() {
          @Override
          public void onBillingServiceDisconnected() {}

          @Override
          public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              queryProducts();
            }
          }
        });
  }

  void queryProducts() {
    processing = true;
    // This local list shadows the products field and builds one subs query per id at indexes 0 to
    // 2; productIds must hold at least three entries, or get throws IndexOutOfBoundsException.
    ImmutableList<QueryProductDetailsParams.Product> products =
        ImmutableList.of(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productIds.get(0))
                .setProductType("subs")
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productIds.get(1))
                .setProductType("subs")
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productIds.get(2))
                .setProductType("subs")
                .build());

    QueryProductDetailsParams queryProductDetailsParams =
        QueryProductDetailsParams.newBuilder().setProductList(products).build();

    billingClient.queryProductDetailsAsync(
        queryProductDetailsParams,
        (billingResult, productDetailsList) -> {
          onProductsQueried(billingResult, productDetailsList);
        });
  }

  private void onProductsQueried(
      BillingResult billingResult, List<ProductDetails> productDetailsList) {
    // An empty result changes nothing on screen. A non-empty one clears products now and refills
    // it after the delay.
    if (productDetailsList.size() > 0) {
      storePrices(productDetailsList);
      // Cleared before the delayed add so that a repeated query replaces the entries rather than
      // appending duplicates.
      products.clear();
      handler.postDelayed(
          () -> {
            showProducts(productDetailsList);
          },
          2000);
    }
    processing = false;
  }

  private void showProducts(List<ProductDetails> productDetailsList) {
    progressBar.setVisibility(View.INVISIBLE);
    recyclerView.setVisibility(View.VISIBLE);
    products.addAll(productDetailsList);

    // A fresh adapter is built on each call, over the shared products list, with this activity as
    // its click listener.
    adapter = new SubscriptionAdapter(new WeakReference<>(this), products, this);

    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    recyclerView.setAdapter(adapter);
  }

  /**
   * Tokens are written only when every id came back: 3 details for 3 ids stores three tokens,
   * while 2 details stores none. Each detail is matched by product id, not position, so return
   * order does not matter. Only the first offer of each product is kept, under the keys week,
   * month and year.
   */
  private void storePrices(List<ProductDetails> productDetailsList) {
    if (productDetailsList.size() == productIds.size()) {
      for (int i = 0; i < productDetailsList.size(); i++) {
        if (productDetailsList.get(i).getProductId().equals(productIds.get(0))) {
          Prefs.setOfferToken(
              getApplicationContext(),
              "week",
              productDetailsList.get(i).getSubscriptionOfferDetails().get(0).getOfferToken());
        } else if (productDetailsList.get(i).getProductId().equals(productIds.get(1))) {
          Prefs.setOfferToken(
              getApplicationContext(),
              "month",
              productDetailsList.get(i).getSubscriptionOfferDetails().get(0).getOfferToken());
        } else if (productDetailsList.get(i).getProductId().equals(productIds.get(2))) {
          Prefs.setOfferToken(
              getApplicationContext(),
              "year",
              productDetailsList.get(i).getSubscriptionOfferDetails().get(0).getOfferToken());
        }
      }
    }
  }

  /**
   * Launches a replacement flow for the loaded product with the given id and passes the stored
   * purchase token as the one being replaced. If products is not loaded yet, the loop finds
   * nothing and only the event is logged.
   */
  void modifySubscription(String productId) {
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "clicked_modify_sub");
    analytics.logEvent("clicked_modify_sub", bundle);

    for (ProductDetails p : products) {
      if (p.getProductId().equals(productId)) {
        // Only the first offer of the product is used, the same choice launchPurchase and
        // storePrices make.
        String offerToken = p.getSubscriptionOfferDetails().get(0).getOfferToken();

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParams =
            ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(p)
                    .setOfferToken(offerToken)
                    .build());

        BillingFlowParams billingFlowParams =
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParams)
                .setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(Prefs.getPurchaseToken(getApplicationContext()))
                        .setReplaceProrationMode(5)
                        .build())
                .build();

        billingClient.launchBillingFlow(this, billingFlowParams);
      }
    }
  }

  /**
   * Buys the given product with its first offer. The outcome arrives later through the client's
   * purchase listener, and the analytics event is logged whatever the launch returns.
   */
  void launchPurchase(ProductDetails productDetails) {
    processing = true;

    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParams =
        ImmutableList.of(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(
                    productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                .build());

    BillingFlowParams billingFlowParams =
        BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParams).build();

    billingClient.launchBillingFlow(this, billingFlowParams);

    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "purchase_started");
    bundle.putString("subscription", productDetails.getProductId());
    analytics.logEvent("purchase_started", bundle);
  }

  /**
   * Every purchase in an OK update is acknowledged, whatever its state. A null list or a non-OK
   * code, such as a user cancel, only clears processing.
   */
  private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      if (purchases != null) {
        for (Purchase purchase : purchases) {
          acknowledgePurchase(purchase);
        }
      }
    }
    processing = false;
  }

  /**
   * The callback captures the Purchase so that onPurchaseAcknowledged can read its products and
   * token.
   */
  void acknowledgePurchase(Purchase purchase) {
    processing = true;
    AcknowledgePurchaseParams acknowledgePurchaseParams =
        AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
    billingClient.acknowledgePurchase(
        acknowledgePurchaseParams,
        billingResult -> {
          onPurchaseAcknowledged(purchase, billingResult);
        });
  }

  private void onPurchaseAcknowledged(Purchase purchase, BillingResult billingResult) {
    // A failed acknowledgement changes no Prefs and does not restart the screen.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      Prefs.setSubscribed(getApplicationContext(), true);
      // The purchase's first product id picks the display name. The same name is written once per
      // entry in productIds, and an id outside the three leaves the earlier name in place.
      for (int i = 0; i < productIds.size(); i++) {
        if (purchase.getProducts().get(0).equals("coloring_club_wk_membership")) {
          Prefs.setSubscriptionName(getApplicationContext(), "Weekly Subscription");
        } else if (purchase.getProducts().get(0).equals("coloring_club_membership")) {
          Prefs.setSubscriptionName(getApplicationContext(), "Monthly Subscription");
        } else if (purchase.getProducts().get(0).equals("coloring_club_yr_membership")) {
          Prefs.setSubscriptionName(getApplicationContext(), "Yearly Subscription");
        }
      }
      // The stored token becomes the old token that modifySubscription replaces, and the stored
      // product id decides which options the manage sheet shows.
      String productName = purchase.getProducts().get(0);
      String fullOrderId = purchase.getPurchaseToken();
      Prefs.setPurchaseToken(
          getApplicationContext(),
          fullOrderId);
      Prefs.setProductId(getApplicationContext(), productName);

      Bundle bundle = new Bundle();
      bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "purchase_acknowledged");
      analytics.logEvent("purchase_acknowledged", bundle);

      // After 2000 ms the activity restarts, so the screen is rebuilt from the new Prefs state.
      handler.postDelayed(
          () -> {
            restartActivity();
          },
          2000);
    }
  }

  /**
   * Zero transitions on both finish and start make the restart look like an in-place refresh; the
   * same Intent is reused, so its extras carry over.
   */
  private void restartActivity() {
    finish();
    overridePendingTransition(0, 0);
    startActivity(getIntent());
    overridePendingTransition(0, 0);
  }

  /**
   * Builds the manage sheet from Prefs alone, so it reflects the last acknowledged or restored
   * subscription rather than a fresh store query.
   */
  private void showManageSheet() {
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "clicked_manage_sub");
    analytics.logEvent("clicked_manage_sub", bundle);

    final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
    bottomSheetDialog.setContentView(R.layout.bottom_sheet);

    LinearLayout manageLayout = bottomSheetDialog.findViewById(R.id.manageLayout);
    LinearLayout dismissLayout = bottomSheetDialog.findViewById(R.id.dismissLinearLayout);
    LinearLayout upgradeLayout = bottomSheetDialog.findViewById(R.id.upgradeLinearLayout);
    LinearLayout downgradeLayout = bottomSheetDialog.findViewById(R.id.downgradeLinearLayout);
    TextView currentSub = bottomSheetDialog.findViewById(R.id.currentSub);

    // A subscribed user sees the stored name. Weekly shows only upgrade, monthly shows both and
    // yearly shows only downgrade. INVISIBLE keeps the hidden rows' space in the layout.
    if (Prefs.isSubscribed(getApplicationContext())) {
      currentSub.setText(Prefs.getSubscriptionName(getApplicationContext()));
      // Weekly subscription
      if (Prefs.getProductId(getApplicationContext()).equals(productIds.get(0))) {
        upgradeLayout.setVisibility(View.VISIBLE);
        downgradeLayout.setVisibility(View.INVISIBLE);
      }
      // Monthly subscription
      else if (Prefs.getProductId(getApplicationContext()).equals(productIds.get(1))) {
        upgradeLayout.setVisibility(View.VISIBLE);
        downgradeLayout.setVisibility(View.VISIBLE);
      }
      // Yearly subscription
      else if (Prefs.getProductId(getApplicationContext()).equals(productIds.get(2))) {
        upgradeLayout.setVisibility(View.INVISIBLE);
        downgradeLayout.setVisibility(View.VISIBLE);
      }
    } else {
      upgradeLayout.setVisibility(View.INVISIBLE);
      downgradeLayout.setVisibility(View.INVISIBLE);
      currentSub.setText("No Subscription");
    }
    // Only manageLayout and dismissLayout are null-checked; the upgrade and downgrade rows and
    // currentSub are used directly, so bottom_sheet must define them.
    if (manageLayout != null) {
      manageLayout.setOnClickListener(
          view -> {
            openSubscriptionsPage(view);
          });
    }

    // Monthly subscription
    if (Prefs.getProductId(getApplicationContext()).equals(productIds.get(1))) {

      // Click targets depend only on the stored product id, not on the subscribed flag: monthly
      // upgrades to yearly and downgrades to weekly, weekly upgrades to monthly, and yearly
      // downgrades to monthly. An id matching none of the three wires no listener.
      upgradeLayout.setOnClickListener(
          view -> {
            onUpgradeToYearly(view);
          });
    }

    // Weekly subscription
    if (Prefs.getProductId(getApplicationContext()).equals(productIds.get(0))) {
      upgradeLayout.setOnClickListener(
          view -> {
            onUpgradeToMonthly(view);
          });
    }

    // Monthly subscription
    if (Prefs.getProductId(getApplicationContext()).equals(productIds.get(1))) {
      downgradeLayout.setOnClickListener(
          view -> {
            onDowngradeToWeekly(view);
          });
    }

    // Yearly subscription
    if (Prefs.getProductId(getApplicationContext()).equals(productIds.get(2))) {

      downgradeLayout.setOnClickListener(
          view -> {
            onDowngradeToMonthly(view);
          });
    }

    if (dismissLayout != null) {
      dismissLayout.setOnClickListener(
          view -> {
            dismissDialog(bottomSheetDialog, view);
          });
    }
    bottomSheetDialog.show();
  }

  /**
   * The three ids are added at explicit indexes 0, 1 and 2, and every get(0) to get(2) in this
   * class relies on that order.
   */
  private void initViews() {
    manageSubView = findViewById(R.id.manageSub);
    dismissButton = findViewById(R.id.btnDismiss);
    restoreView = findViewById(R.id.restore);
    productIds = new ArrayList<>();
    products = new ArrayList<>();
    recyclerView = findViewById(R.id.recyclerview);
    progressBar = findViewById(R.id.loadProducts);
    productIds.add(0, "coloring_club_wk_membership");
    productIds.add(1, "coloring_club_membership");
    productIds.add(2, "coloring_club_yr_membership");
  }

  /**
   * Builds a second client whose purchase listener discards updates, then queries the
   * subscriptions already owned once it is connected.
   */
  void restorePurchases() {
    processing = true;
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "clicked_manage_sub");
    analytics.logEvent("clicked_restore_sub", bundle);

    final BillingClient billingClient =
        BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener((billingResult, list) -> ignorePurchases(billingResult, list))
            .build();
    // After this assignment, later purchase and modify flows use this client, so their updates
    // reach ignorePurchases instead of onPurchasesUpdated.
    this.billingClient = billingClient;

    billingClient.startConnection(
        new BillingClientStateListener() {

          @Override
          public void onBillingServiceDisconnected() {}

          @Override
          public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              billingClient.queryPurchasesAsync(
                  QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                  (bResult, purchases) -> {
                    onPurchasesResult(bResult, purchases);
                  });
            }
          }

          private void onPurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              // Only the first returned purchase is recorded; with two owned subscriptions the
              // second is ignored. The display name is not set on this branch, so the sheet keeps
              // any name stored earlier.
              if (purchases.size() > 0) {
                Prefs.setPurchaseToken(
                    getApplicationContext(), purchases.get(0).getPurchaseToken());
                Prefs.setProductId(
                    getApplicationContext(), purchases.get(0).getProducts().get(0));
                Prefs.setSubscribed(getApplicationContext(), true);
              } else {
                // With no owned subscriptions, the token and product id are cleared. The empty id
                // then matches none of the three plans, so the sheet wires no upgrade or
                // downgrade.
                Prefs.setSubscriptionName(getApplicationContext(), "No Subscription");
                Prefs.setProductId(getApplicationContext(), "");
                Prefs.setPurchaseToken(getApplicationContext(), "");
                Prefs.setSubscribed(getApplicationContext(), false);
              }
            }
            // Cleared on any response code, but if setup fails this callback never runs, and
            // processing stays set.
            processing = false;
          }
        });
  }

  /**
   * Purchase listener of the restore client; it takes no action on updates.
   */
  private static void ignorePurchases(BillingResult billingResult, List<Purchase> list) {
  }

  /**
   * Each handler passes the target plan's id by index: 2 for yearly, 1 for monthly, 0 for weekly.
   */
  private void onUpgradeToYearly(View view) {
    modifySubscription(productIds.get(2));
  }

  private void onUpgradeToMonthly(View view) {
    modifySubscription(productIds.get(1));
  }

  private void onDowngradeToWeekly(View view) {
    modifySubscription(productIds.get(0));
  }

  private void onDowngradeToMonthly(View view) {
    modifySubscription(productIds.get(1));
  }

  /**
   * Closes the sheet that was captured when the click listener was set up.
   */
  private static void dismissDialog(BottomSheetDialog bottomSheetDialog, View view) {
    bottomSheetDialog.dismiss();
  }

  /**
   * Opens the store's subscription management page through an ACTION_VIEW intent, leaving
   * cancellation and changes to the store itself.
   */
  private void openSubscriptionsPage(View view) {
    Intent browserIntent =
        new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/account/subscriptions"));
    startActivity(browserIntent);
  }
}
