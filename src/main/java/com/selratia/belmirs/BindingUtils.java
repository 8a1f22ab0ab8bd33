/*
 * Declares one abstract hook that puts a title into a data binding.
 */
package com.selratia.belmirs;

import android.databinding.ViewDataBinding;

public abstract class BindingUtils {
	public abstract void bindTitle(ViewDataBinding binding, CharSequence title);
}
