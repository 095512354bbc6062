/*
 * Application startup hook for this plugin; its onCreate does nothing.
 */
package uni.dcloud.io.kj_fileslice;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class FileSlice_AppProxy implements AppHookProxy{

	@Override
	public void onCreate(Application application) {
	}

}
