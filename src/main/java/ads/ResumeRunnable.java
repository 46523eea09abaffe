/*
 * Runnable that calls resume on a BaseAdView's delegate when run.
 */
package ads;

import reporting.ErrorReporter;

final public class ResumeRunnable implements Runnable {

	public final BaseAdView view;

	public ResumeRunnable(BaseAdView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		BaseAdView view = this.view;
		try {
			view.delegate.resume();
		} catch (IllegalStateException e) {
			// An IllegalStateException is reported under a resume tag, not rethrown.
			ErrorReporter.forContext(view.getContext()).report(e, "BaseAdView.resume");
		}
	}

}
