/*
 * A dialog with no title whose whole content is a spinning ProgressBar.
 */
package wan.util.voicetrans;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The spinner that showProgress shows while a translation or a token fetch runs, and that
 * dismissProgress takes down.
 */
public class LoadingDialog extends Dialog
{
	public LoadingDialog(Context context)
	{
		super(context);
		// The feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
	}
}
