package uk.co.ixnefen.mediabin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class ShareActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A share without a stream has no file to upload, so it starts nothing.
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        if (uri != null) {
            UploadService.startUpload(this, uri.toString())
        }
        finish()
    }
}
