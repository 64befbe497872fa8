/*
 * Application object that sets up the image loader once when the process starts and keeps
 * process-wide state: the mother shop map, the user info map and the selected city. Screens share
 * this state through the getters and setters for as long as the process lives, and nothing here
 * saves it.
 */
package com.mirivio.dinner;

import android.app.Application;
import android.graphics.Bitmap;

import com.mirivio.dinner.common.Consts;
import com.nostra13.universalimageloader.cache.disc.impl.FileCountLimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.Map;

public class DinnerApp extends Application
{
	private Map<String,String> mmMotherShop;
	private Map<String,String> mmUserInfo;
	private String msCity;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		//初始化图片加载参数
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.bg_img_default)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnFail(R.drawable.bg_img_default)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		// Disk cache under Consts.IMG_CACHE_PATH that keeps at most 100 files, the same limit that
		// discCacheFileCount sets below.
		FileCountLimitedDiscCache loCache = new FileCountLimitedDiscCache(new File(Consts.IMG_CACHE_PATH), 100);
		// threadPoolSize(1) makes the loader fetch images one at a time.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPoolSize(1)
				.discCache(loCache)
				.defaultDisplayImageOptions(defaultOptions)
				.discCacheSize((int) (Runtime.getRuntime().freeMemory() / 2))
				.discCacheFileCount(100)
				.writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}
	
	public Map<String,String> getMotherShop()
	{
		return mmMotherShop;
	}
	
	public void setMotherShop(Map<String,String> pmMotherShop)
	{
		this.mmMotherShop = pmMotherShop;
		// Passing null clears the shop. Otherwise the "id" entry is overwritten with "-1" in the
		// caller's own map, because the field holds the same reference.
		if (mmMotherShop != null)
		{
			mmMotherShop.put("id", String.valueOf(-1));
		}
	}
	
	public Map<String,String> getUserInfo()
	{
		return mmUserInfo;
	}
	
	public void setUserInfo(Map<String,String> pmUserInfo)
	{
		this.mmUserInfo = pmUserInfo;
	}
	
	public void setCity(String psCity)
	{
		msCity = psCity;
	}
	
	public String getCity()
	{
		return msCity;
	}
}
