/*
 * Each test builds one launch-time screen or the setup service and checks which activity or
 * service it starts and with which extras, reading the shared preferences before and after. Tests
 * that need the backend start it themselves, some with options for the latest version, hashtags or
 * a survey page, and it is stopped after every test. Setup has no screen of its own, so the
 * screens it opens are read from the application's started activities.
 */
package com.selrilio.feedfinder;

import static com.selrilio.feedfinder.TestSupport.BACKEND;
import static com.selrilio.feedfinder.TestSupport.analyticsHits;
import static com.selrilio.feedfinder.TestSupport.idleUntil;
import static com.selrilio.feedfinder.TestSupport.prefs;
import static com.selrilio.feedfinder.TestSupport.startBackend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Launch, onboarding, the setup check and the screens it opens (survey, update prompt), analytics. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestSupport.stopBackend();
    }

    @Test
    public void splashOpensOnboardingOnFirstRunThenHomeWithSetup() throws Exception {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // peek leaves the intent queued, so the get call below reads that same intent.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(OnboardingActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // This flag switches splash from onboarding to home; commit writes it before the next
        // splash reads it.
        prefs().edit().putBoolean("has_completed_onboarding", true).commit();
        SplashScreenActivity again = Robolectric.setupActivity(SplashScreenActivity.class);
        idleUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The home path also starts the setup service, found on the application rather than on the
        // splash activity.
        assertEquals(SetupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void onboardingContinuesThroughThreePagesThenRecordsItAndOpensHome() throws Exception {
        OnboardingActivity onboarding = Robolectric.setupActivity(OnboardingActivity.class);
        ViewPager pager = onboarding.findViewById(R.id.onboarding_viewpager);
        View next = onboarding.findViewById(R.id.onboarding_continue_btn);
        next.performClick();
        idleUntil(() -> true);
        assertEquals(1, pager.getCurrentItem());
        next.performClick();
        idleUntil(() -> true);
        assertEquals(2, pager.getCurrentItem());
        // The flag stays unset through the first two pages; only the click on the last page writes
        // it and opens home.
        assertFalse(prefs().getBoolean("has_completed_onboarding", false));
        next.performClick();
        assertTrue(prefs().getBoolean("has_completed_onboarding", false));
        assertEquals(HomeActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "ar")
    public void onboardingRunsMirroredFromTheLastPageInARightToLeftLanguage() throws Exception {
        OnboardingActivity onboarding = Robolectric.setupActivity(OnboardingActivity.class);
        ViewPager pager = onboarding.findViewById(R.id.onboarding_viewpager);
        assertEquals(2, pager.getCurrentItem());
        View next = onboarding.findViewById(R.id.onboarding_continue_btn);
        next.performClick();
        next.performClick();
        assertEquals(0, pager.getCurrentItem());
        next.performClick();
        assertTrue(prefs().getBoolean("has_completed_onboarding", false));
        assertEquals(HomeActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setupSavesHashtagsAndOpensUpdateWhenTheLatestVersionDiffers() throws Exception {
        startBackend("--latest-version", "2.0", "--hashtags", "#tasty");
        Robolectric.setupService(SetupService.class);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        // The current version comes from the app and the latest from the backend option, and their
        // difference, 1.0 against 2.0, opens the update screen.
        assertEquals("1.0", update.getStringExtra("current_version"));
        assertEquals("2.0", update.getStringExtra("latest_version"));
        // Hashtags from the backend are kept under share_hashtags, e.g. #tasty.
        assertEquals("#tasty", prefs().getString("share_hashtags", null));
    }

    @Test
    public void setupPrefersTheSurveyCarryingTheUpdateFlagAndOpensNothingWhenCurrent() throws Exception {
        startBackend("--latest-version", "2.0", "--survey-url", BACKEND + "/survey");
        Robolectric.setupService(SetupService.class);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent survey = shadowOf(app).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals(BACKEND + "/survey", survey.getStringExtra("survey_url"));
        // With both a survey page and a newer version on offer, the survey is the first screen
        // started and carries the update flag, so the update prompt can follow it.
        assertTrue(survey.getBooleanExtra("show_update_message", false));

        startBackend();
        // Removing the stored hashtags makes their return a sign that this second setup run has
        // finished, after which no started activity is expected.
        prefs().edit().remove("share_hashtags").commit();
        Robolectric.setupService(SetupService.class);
        idleUntil(() -> prefs().contains("share_hashtags"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void surveyLoadsItsPageClosesOnTheFormResponseThenOpensUpdateAndSkipCloses() throws Exception {
        Intent intent = new Intent(app, SurveyActivity.class).putExtra("survey_url", BACKEND + "/survey")
                .putExtra("show_update_message", true).putExtra("current_version", "1.0").putExtra("latest_version", "2.0");
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
        WebView web = (WebView) survey.findViewById(R.id.survey_webview);
        assertEquals(BACKEND + "/survey", shadowOf(web).getLastLoadedUrl());
        // Calls the WebView client's callback directly, as a page load would: the survey page
        // itself leaves the screen open, while a URL ending in /formResponse closes it.
        shadowOf(web).getWebViewClient().onPageFinished(web, BACKEND + "/survey");
        assertFalse(survey.isFinishing());
        shadowOf(web).getWebViewClient().onPageFinished(web, BACKEND + "/survey/formResponse");
        assertTrue(survey.isFinishing());
        // Because show_update_message was true, closing after the form also opens the update
        // prompt with the latest version.
        Intent update = shadowOf(survey).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("2.0", update.getStringExtra("latest_version"));

        SurveyActivity skipped = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
        // Skipping from the menu closes the survey without the update prompt, even with the same
        // intent and update flag.
        shadowOf(skipped).clickMenuItem(R.id.menu_survey_skip);
        assertTrue(skipped.isFinishing());
        assertNull(shadowOf(skipped).getNextStartedActivity());
    }

    @Test
    public void updatePromptShowsVersionsAndOpensTheStorePage() throws Exception {
        startBackend();
        Intent intent = new Intent(app, UpdateActivity.class).putExtra("current_version", "1.0").putExtra("latest_version", "2.0");
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        assertEquals("CV1.0 LV2.0", ((TextView) update.findViewById(R.id.update_version)).getText().toString());
        update.findViewById(R.id.update_button).performClick();
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent views the market URI for the app's package, and the prompt finishes
        // after sending it.
        assertEquals("market://details?id=com.selrilio.feedfinder", store.getDataString());
        assertTrue(update.isFinishing());
    }

    @Test
    public void trackedClicksSendTheirEventsThroughTheAppTracker() throws Exception {
        startBackend();
        Intent intent = new Intent(app, UpdateActivity.class).putExtra("current_version", "1.0").putExtra("latest_version", "2.0");
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        shadowOf(update).clickMenuItem(R.id.menu_survey_skip);
        assertTrue(update.isFinishing());
        // The click is tracked and its hit reaches the backend after the click returns, hence the
        // wait; category and label are then checked on the same recorded hits.
        idleUntil(() -> analyticsHits().contains("ea=Update skipped"));
        assertTrue(analyticsHits().contains("ec=Update"));
        assertTrue(analyticsHits().contains("el=Skip menu"));
    }
}
