/*
 * Abstract FragmentActivity subclass without members; subclasses inherit FragmentActivity
 * behaviour unchanged.
 */
package com.elvovia.base;

import android.support.v4.app.FragmentActivity;

public abstract class AbstractBaseActivity extends FragmentActivity {
}
