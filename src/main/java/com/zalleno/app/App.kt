package com.zalleno.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.blankj.utilcode.util.Utils

class App : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        // Must run before anything calls Utils.getApp(), such as toasts, services or Bluetooth
        // receivers.
        Utils.init(this)
    }

    /** Images (the rider's avatar) show a placeholder while loading, on failure and without an address. */
    override fun newImageLoader() = ImageLoader.Builder(this)
        .placeholder(R.drawable.ic_avatar).error(R.drawable.ic_avatar).fallback(R.drawable.ic_avatar).build()
}
