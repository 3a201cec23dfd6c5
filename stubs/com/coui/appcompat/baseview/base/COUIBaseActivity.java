package com.coui.appcompat.baseview.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the com.coui widget kit's COUIBaseActivity: the kit's base activity, an AppCompatActivity.
 */
public class COUIBaseActivity extends AppCompatActivity {
}
