/*
 * Base activity that hands subclasses the shared image loader and clears its cache when finishing.
 */
package cn.lormeza.note;

import cn.lormeza.note.sdk.ImageLoaderUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class ImageLoaderBaseActivity extends WizBaseActivity {

	protected ImageLoader getImageLoader() {
		return ImageLoaderUtil.getImageLoader(this);
	}
	
	@Override
	public void finish() {
		ImageLoaderUtil.clearCache();
		super.finish();
	}
	
	
}
