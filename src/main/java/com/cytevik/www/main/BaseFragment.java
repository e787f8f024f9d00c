package com.cytevik.www.main;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment{
	
    private String tag = "BaseFragment";
    
    public BaseFragment(){
    	
    }
    
	@Override
	public void n() {
		super.n();
	}

	@Override
	public void j() {
		super.j();
	}
    
}
