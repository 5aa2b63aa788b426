/*
 * Concrete query type that closes AGQuery11's self-referencing generic, so chained calls return
 * AGQuery.
 */
package com.elvovia.base;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class AGQuery extends AGQuery11<AGQuery> {

	public AGQuery(View root) {
		super(root);
	}

	public AGQuery(Activity act) {
		super(act);
	}

	public AGQuery(Context context) {
		super(context);
	}

	public AGQuery(Activity act, View root) {
		super(act, root);
	}

}
