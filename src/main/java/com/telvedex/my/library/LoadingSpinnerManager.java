package com.telvedex.my.library;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Window;
import android.widget.ProgressBar;

public class LoadingSpinnerManager {

    private static LoadingSpinnerManager instance;
    private Dialog mDialogForLoadingSpinner;
    private Handler mHandler = new Handler();

	public static LoadingSpinnerManager sharedInstance()
	{
		// Lazy creation without locking, so the first call is expected on the main thread where
		// the Handler binds to the main looper.
		if(instance == null)
		{
			instance = new LoadingSpinnerManager();
		}
		return instance;
	}

    public void showSpinner(Context context)
    {
        // A spinner shown earlier and still in its window is closed first, since each call
        // replaces the reference that closeSpinner dismisses. One whose screen was destroyed is
        // out of its window already, and dismissing it would throw.
        if(mDialogForLoadingSpinner != null && mDialogForLoadingSpinner.getWindow().getDecorView().getParent() != null)
        {
            closeSpinner();
        }
        mDialogForLoadingSpinner = new Dialog(context);
        ProgressBar pb = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        mDialogForLoadingSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogForLoadingSpinner.setContentView(pb);
        mDialogForLoadingSpinner.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        pb.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // Not cancelable, so only closeSpinner removes it; Back does nothing.
        mDialogForLoadingSpinner.setCancelable(false);
        mDialogForLoadingSpinner.show();
    }

    public void closeSpinner()
    {
        // Safe to call before any spinner was shown.
        if(mDialogForLoadingSpinner != null)
        {
            mDialogForLoadingSpinner.dismiss();
            mDialogForLoadingSpinner = null;
        }
    }

    public void performOnMainThread(Runnable r)
    {
        mHandler.post(r);
    }

}
