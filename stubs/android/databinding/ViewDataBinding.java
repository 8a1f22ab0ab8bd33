/*
 * Stand-in for the data-binding library's base class, which no registry serves as a jar: it holds
 * only the root view, the one member the app uses.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
	private final View root;

	protected ViewDataBinding(View root) {
		this.root = root;
	}

	public View getRoot() {
		return root;
	}
}
