/*
 * Holds the running Application in a static field set by onCreate and returned by both instance()
 * and getInstance(), plus one sound flag that isMusicOn and isAllowSound both return.
 */
package com.ixnevik.rainbow

import android.app.Application

/**
 * 应用入口，保存全局的声音开关
 */
class BMApplication : Application() {

    //声音开关，首页的playMusic/stopMusic设置
    private var musicOn = false

    override fun onCreate() {
        super.onCreate()
        application = this
    }

    fun setMusicOn(on: Boolean) {
        musicOn = on
    }

    fun isMusicOn(): Boolean = musicOn

    fun isAllowSound(): Boolean = musicOn

    companion object {
        private lateinit var application: BMApplication

        fun instance(): BMApplication = application

        fun getInstance(): BMApplication = application
    }
}
