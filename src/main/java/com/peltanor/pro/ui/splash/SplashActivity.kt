package com.peltanor.pro.ui.splash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.splash.SplashController
import com.peltanor.pro.ui.main.MainActivity

/** The launcher: installs the splash and hands the launching link on to MainActivity. */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SplashController(this).u()
        startActivity(Intent(intent.action, intent.data, this, MainActivity::class.java))
        finish()
    }
}
