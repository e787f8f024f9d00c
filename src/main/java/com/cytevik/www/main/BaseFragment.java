/*
 * Abstract fragment base whose lifecycle overrides only delegate to the support Fragment.
 */
package com.cytevik.www.main;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment{
	
    private String tag = "BaseFragment";
    
    public BaseFragment(){
    	
    }
    
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
    
}
