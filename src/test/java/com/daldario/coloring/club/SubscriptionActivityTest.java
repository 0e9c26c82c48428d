/*
 * Checks the plans screen when billing setup fails, and the manage sheet's choices for each stored
 * plan. open() builds and resumes a new activity and drains the main looper. openManageSheet()
 * opens a fresh activity on each call, taps Manage and returns the latest dialog, so every sheet
 * reflects the Prefs values written just before it. subscribe() writes those values directly, with
 * no purchase flow.
 */
package com.daldario.coloring.club;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The plans screen with no Play billing service behind it (setup ends BILLING_UNAVAILABLE). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SubscriptionActivityTest {

    private SubscriptionActivity open() {
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Dialog openManageSheet() {
        open().findViewById(R.id.manageSub).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void subscribe(String productId, String name) {
        Context context = RuntimeEnvironment.getApplication();
        Prefs.setSubscribed(context, true);
        Prefs.setProductId(context, productId);
        Prefs.setSubscriptionName(context, name);
    }

    private static int visibility(Dialog sheet, int id) {
        return sheet.findViewById(id).getVisibility();
    }

    @Test
    public void opensLoadingWithoutPlansRestoresNothingAndDismissFinishes() {
        SubscriptionActivity activity = open();
        // With no plans loaded, the spinner stays shown and the list is invisible rather than
        // gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadProducts).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recyclerview).getVisibility());

        activity.findViewById(R.id.restore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Restore finds no purchase to bring back, so the subscribed flag stays false.
        assertFalse(Prefs.isSubscribed(activity));

        activity.findViewById(R.id.btnDismiss).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manageSheetOffersWhatThePlanAllows() {
        Dialog sheet = openManageSheet();
        // With nothing stored yet, the sheet names no plan and hides both the upgrade and
        // downgrade rows.
        assertEquals("No Subscription", ((TextView) sheet.findViewById(R.id.currentSub)).getText().toString());
        assertEquals(View.INVISIBLE, visibility(sheet, R.id.upgradeLinearLayout));
        assertEquals(View.INVISIBLE, visibility(sheet, R.id.downgradeLinearLayout));

        // On the monthly plan, both the upgrade and downgrade rows are expected to show.
        subscribe("coloring_club_membership", "Monthly Subscription");
        sheet = openManageSheet();
        assertTrue(sheet.isShowing());
        assertEquals("Monthly Subscription", ((TextView) sheet.findViewById(R.id.currentSub)).getText().toString());
        assertEquals(View.VISIBLE, visibility(sheet, R.id.upgradeLinearLayout));
        assertEquals(View.VISIBLE, visibility(sheet, R.id.downgradeLinearLayout));

        // On the yearly plan, the upgrade row hides and only the downgrade row stays.
        subscribe("coloring_club_yr_membership", "Yearly Subscription");
        sheet = openManageSheet();
        assertEquals(View.INVISIBLE, visibility(sheet, R.id.upgradeLinearLayout));
        assertEquals(View.VISIBLE, visibility(sheet, R.id.downgradeLinearLayout));
    }
}
