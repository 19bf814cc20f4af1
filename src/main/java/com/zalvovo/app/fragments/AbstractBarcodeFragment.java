package com.zalvovo.app.fragments;

/**
 * The Class AbstractBarcodeFragment.
 */
public abstract class AbstractBarcodeFragment extends MasterFragment {
	
	/**
	 * Releases the resources held by this fragment.
	 */
	abstract void releaseResources();
}
