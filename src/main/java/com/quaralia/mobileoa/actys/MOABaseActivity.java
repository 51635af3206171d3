package com.quaralia.mobileoa.actys;

import com.quaralia.frame.core.app.BaseActivity;

/**
 * Base of the office screens; the frame itself (nav bar, setLayout, loading) is in BaseActivity.
 */
public class MOABaseActivity extends BaseActivity {
}
