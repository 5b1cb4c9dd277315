/*
 * Starts the camera screen by putting a new CameraFragment into R.id.container and committing
 * synchronously, so the fragment is attached when onCreate returns.
 */
package com.cylerex.translate.camera

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.photo.translation.R

/**
 * The launcher: hosts CameraFragment.
 */
class CameraActivity : AppCompatActivity(R.layout.fragment_container_layout_1) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, CameraFragment())
            .commitNow()
    }
}
