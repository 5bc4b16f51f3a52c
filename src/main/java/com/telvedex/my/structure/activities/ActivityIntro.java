package com.telvedex.my.structure.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.telvedex.my.R;
import com.telvedex.my.structure.fragment.FragmentIntro2;
import com.umeng.analytics.MobclickAgent;

/**
 * First screen for a user without a token: the intro page and the way to log in or sign up
 * (ActivitySign, with EXTRA_SHOW_SIGNUP choosing the first page).
 */
public class ActivityIntro extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or it throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        // The intro shows no action bar; ActivitySign keeps its own action bar visible.
        getActionBar().hide();
        setContentView(R.layout.activity_intro);

        // FragmentIntro2 is a native fragment, so the framework fragment manager hosts it.
        if (savedInstanceState == null) {
            // After recreation the manager restores the fragment, so adding it again would stack a
            // second copy.
            getFragmentManager().beginTransaction().add(R.id.intro_container, new FragmentIntro2()).commit();
        }

        findViewById(R.id.intro_signin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSign(false);
            }
        });
        findViewById(R.id.intro_signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSign(true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng sessions need onResume and onPause paired in every Activity.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void openSign(boolean showSignup) {
        Intent intent = new Intent(this, ActivitySign.class);
        intent.putExtra(ActivitySign.EXTRA_SHOW_SIGNUP, showSignup);
        // The transition must follow startActivity directly to apply to this switch.
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
