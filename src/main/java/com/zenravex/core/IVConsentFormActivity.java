/*
 * Shows a consent screen for metrics collection and records the user's answer. onCreate reads the
 * developer, project, device, session and privacy policy values from the launching intent's
 * extras, builds the layout and wires up the buttons. The Close button counts as a refusal.
 * finishWithConsent saves the choice and closes the screen. On refusal it also reports the decline
 * to the server and aborts the shared ZenraVex recorder.
 */
package com.zenravex.core;

import app.metrics.MetricsApi;
import app.metrics.MetricsUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Objects;

public class IVConsentFormActivity extends Activity {

    public String developer;
    public String project;
    public String device;
    public String session;
    public String privacyPolicy;

    public final void onConsentClicked(View v) {
        finishWithConsent(true);
    }

    public final void onRefuseClicked(View v) {
        finishWithConsent(false);
    }


    public final void onPrivacyClicked(View v) {

        // Opens the privacy policy URI from the extras in whichever app handles ACTION_VIEW for
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicy));
        startActivity(intent);

    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras, or getExtras returns null and the next line
        // throws. A missing key only leaves that field null.
        Bundle extras = getIntent().getExtras();
        developer = extras.getString("developer");
        project = extras.getString("project");
        device = extras.getString("device");
        session = extras.getString("session");
        privacyPolicy = extras.getString("privacyPolicy");

        setContentView(R.layout.consent_form);
        Button privacyButton = findViewById(R.id.PrivacyButton);
        privacyButton.setOnClickListener(this::onPrivacyClicked);

        Button consentButton = findViewById(R.id.ConsentButton);
        consentButton.setOnClickListener(this::onConsentClicked);

        Button refuseButton = findViewById(R.id.RefuseButton);
        refuseButton.setOnClickListener(this::onRefuseClicked);

        Button closeButton = findViewById(R.id.CloseButton);
        // Close shares the refuse handler, so dismissing the form records a decline rather than
        // leaving the choice unset.
        closeButton.setOnClickListener(this::onRefuseClicked);

        TextView paragraph2 = findViewById(R.id.Paragraph2);
        // The text resources are parsed as legacy-mode HTML so that their markup renders as styled
        // text.
        paragraph2.setText(Html.fromHtml(getString(R.string.paragraph_2), Html.FROM_HTML_MODE_LEGACY));

        TextView paragraph3 = findViewById(R.id.Paragraph3);
        paragraph3.setText(Html.fromHtml(getString(R.string.paragraph_3), Html.FROM_HTML_MODE_LEGACY));

        privacyButton.setText(Html.fromHtml(getString(R.string.privacy_button_text), Html.FROM_HTML_MODE_LEGACY));

        if(MetricsUtils.debugLogging) Log.i("ZenraVex.Core", "Showing Consent Form...");
    }


    @Override
    public final void onResume() {
        try
        {
            // getActionBar returns null under themes without an action bar. requireNonNull turns
            // that into an exception that the catch only logs.
            Objects.requireNonNull(getActionBar()).hide();
        }
        catch (Exception e)
        {
            Log.i("ZenraVex.Core","Cannot hide action bar!");
        }

        try
        {
            // Sticky immersive mode hides the status and navigation bars, letting a swipe reveal
            // them briefly.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        catch (Exception e)
        {
            Log.i("ZenraVex.Core","Cannot hide status bar!");
        }

        super.onResume();
    }

    public final void finishWithConsent(boolean consentGiven){
        if(MetricsUtils.debugLogging) Log.i("ZenraVex.Core", "Closing consent form with consent [" + (consentGiven ? "GIVEN":"DECLINED") + "]");

        // The choice is stored before finish and before the server report, so it persists even if
        // the steps after it fail.
        MetricsUtils.saveConsent(consentGiven);
        finish();
        if(!consentGiven) {
            // Only a refusal contacts the server and stops recording; consent needs no further
            // action here.
            MetricsApi.reportDecline(developer, project, device, session);
            ZenraVex.getInstance().recorder.abortRecording();
        }
    }

}
