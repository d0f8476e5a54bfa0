/*
 * Uploads one media item, named by a URI, to a remote HTTP endpoint as multipart form data and
 * reports progress and outcome in a notification. startUpload sends an intent to the service, and
 * onHandleIntent sets up the notification channel and posts a starting notice. For the upload
 * action it then resolves the URI to a file and runs a blocking Fuel upload. Progress callbacks
 * write the shared progress fields and repost the notification. finishUpload then moves to the
 * main thread to copy the returned link and make the notification open it. Every notification uses
 * id 0, so each one replaces the last.
 */
package uk.co.ixnefen.mediabin

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import java.io.File

/**
 * As an IntentService, it handles queued intents one at a time on a worker thread, so the blocking
 * upload below does not stall the UI.
 */
class UploadService : IntentService("UploadService") {

    private val CHANNEL_ID = "UPLOAD_NOTIFICATION_CHANNEL"
    /**
     * Written by the progress callback and read by updateNotification; the defaults give an empty
     * bar out of 100 until a nonzero total arrives.
     */
    private var progressMax = 100
    private var progressCurrent = 0
    private lateinit var notificationManager: NotificationManagerCompat
    /**
     * Replaced in handleUpload, so the builder made in onHandleIntent only serves the first
     * "Starting upload" notice.
     */
    private lateinit var mBuilder: NotificationCompat.Builder

    override fun onHandleIntent(intent: Intent?) {
        notificationManager = NotificationManagerCompat.from(applicationContext)
        val name = getString(R.string.channel_name)
        val description = getString(R.string.channel_description)
        val importance = NotificationManager.IMPORTANCE_LOW
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
            mChannel.description = description
            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            mChannel.enableVibration(true)
            val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.createNotificationChannel(mChannel)
        }
        mBuilder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
        mBuilder.setContentTitle("ImageIT").setContentText("Starting upload")
            .setSmallIcon(R.drawable.ic_stat_file_upload)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        // Id 0 is reused by every later notify call, so the same notification is updated in place.
        notificationManager.notify(0, mBuilder.build())
        // A null intent or any other action leaves only the starting notification posted.
        when (intent?.action) {
            ACTION_UPLOAD -> {
                val uri = Uri.parse(intent.getStringExtra(EXTRA_PARAM_URL))
                handleUpload(uri)
            }
        }
    }

    private fun handleUpload(uri: Uri) {

        // The content URI is turned into a filesystem path through RealPathUtil, because
        // FileDataPart needs a File.
        val file = File(getRealPathFromURI(uri))
        mBuilder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle("MediaBin").setSmallIcon(R.drawable.ic_stat_file_upload)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        val parameters = listOf("name" to file.name)

        Log.i("mediabin upload", "Starting upload $file")

        // responseJson without a handler runs synchronously and returns the request, response and
        // result triple, so finishUpload runs only after the transfer ends.
        val (request, response, result) = Fuel
            .upload("https://media.mediabin.example/upload", parameters = parameters)
            .add { FileDataPart(file, "fileInput", file.name) }
            .progress { currBytes, totalBytes ->
                Log.i("mediabin upload", "$currBytes out of $totalBytes")
                // A zero total keeps the previous values, which avoids a bar with maximum 0; 512
                // of 2048 bytes gives a bar a quarter full.
                if (totalBytes.toInt() != 0) {
                    progressCurrent = currBytes.toInt()
                    progressMax = totalBytes.toInt()
                }
                updateNotification()
            }
            .responseJson()
        finishUpload(request, response, result)
    }

    private fun updateNotification() {
        // Determinate mode, so the bar shows progressCurrent out of progressMax.
        mBuilder.setProgress(progressMax, progressCurrent, false)
            .setOngoing(true)
            .setContentText("Uploading media...")
        notificationManager.notify(0, mBuilder.build())
    }

    fun getRealPathFromURI(uri: Uri): String {
        return RealPathUtil.getRealPath(this, uri)
    }

    private fun finishUpload(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        Log.i("mediabin upload", "upload $result")
        Log.i("mediabin upload", "http ${request.headers} $response")

        // Clipboard access and Toast are done on the main looper, because this method runs on the
        // service's worker thread.
        Handler(Looper.getMainLooper()).post {
            // A failed request copies nothing and the notification says so.
            if (result is Result.Failure) {
                mBuilder.setContentText("Upload failed").setOngoing(false)
                notificationManager.notify(0, mBuilder.build())
                return@post
            }
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val imageUri = "https://media.mediabin.example/${result.get().obj().get("file_slug")}"
            clipboard.primaryClip = ClipData.newPlainText("", imageUri)
            Toast.makeText(this, "Media URL Copied to clipboard!", Toast.LENGTH_SHORT).show()

            val openImage = Intent(Intent.ACTION_VIEW, Uri.parse(imageUri))
            // FLAG_ONE_SHOT lets this PendingIntent fire only once, so tapping opens the link a
            // single time.
            val intent = PendingIntent.getActivity(this, 0, openImage, PendingIntent.FLAG_ONE_SHOT)

            mBuilder.setContentText("Uploaded, click to open file")
                .setContentIntent(intent).setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setOngoing(false)
            notificationManager.notify(0, mBuilder.build())
        }
    }

    companion object {
        private const val ACTION_UPLOAD = "com.example.mediabin.action.UPLOAD"
        private const val EXTRA_PARAM_URL = "com.example.mediabin.extra.PARAM_URL"

        /**
         * Entry point for callers: it packs the URI string into an ACTION_UPLOAD intent and starts
         * the service.
         */
        fun startUpload(context: Context, uri: String) {
            val intent = Intent(context, UploadService::class.java).apply {
                action = ACTION_UPLOAD
                putExtra(EXTRA_PARAM_URL, uri)
            }
            context.startService(intent)
        }
    }
}
