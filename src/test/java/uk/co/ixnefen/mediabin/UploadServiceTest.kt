package uk.co.ixnefen.mediabin

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import mediasite.MediaSite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/**
 * Answers every query with one row whose only column is DATA holding path, whatever URI or
 * projection is asked for, so RealPathUtil reads back whichever file a test set.
 */
class MediaStoreProvider : ContentProvider() {
    /**
     * Set only after setupContentProvider has registered the provider, so it stays empty until
     * then.
     */
    var path = ""
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(path)) }
    override fun onCreate() = true
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class UploadServiceTest {

    private val application = RuntimeEnvironment.getApplication()
    private val clipboard = application.getSystemService(ClipboardManager::class.java)
    private val notificationManager = application.getSystemService(NotificationManager::class.java)

    /**
     * Takes the intent that startService queued next and passes it to handleIntent, so the whole
     * upload runs before this returns.
     */
    private fun handleStartedService() =
        Robolectric.buildIntentService(UploadService::class.java, shadowOf(application).nextStartedService).create().handleIntent()

    /** The upload ends within handleIntent; only its result is posted to the main looper. */
    private fun uploadedLink(): String? {
        handleStartedService()
        shadowOf(Looper.getMainLooper()).idle()
        // Gives null when the service never set a clip, which is what the failure test checks for.
        return clipboard.primaryClip?.getItemAt(0)?.text?.toString()
    }

    /**
     * ShareActivity finishes in onCreate whether or not it found a stream, so every share here
     * must leave it finishing.
     */
    private fun share(intent: Intent) = assertTrue(Robolectric.buildActivity(ShareActivity::class.java, intent).create().get().isFinishing)

    @Test
    fun sharedFileIsUploadedAndItsLinkCopied() {
        share(Intent(Intent.ACTION_SEND))
        // A send without EXTRA_STREAM must queue no service.
        assertNull(shadowOf(application).nextStartedService)

        // Started in the sandbox, so that its TLS comes from the same provider as the app's.
        MediaSite.main(arrayOf())
        val file = File(application.filesDir, "clip.mp4").apply { writeText("media bytes") }
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media").path = file.path
        share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/1")))

        val link = uploadedLink()!!
        // Downloading the copied link from the stub and matching the written text proves that the
        // file's own bytes were uploaded.
        assertEquals("media bytes", URL(link).readText())
        assertEquals("Media URL Copied to clipboard!", ShadowToast.getTextOfLatestToast())
        // Start, success and failure are all read from id 0, so each later notification replaces
        // the earlier one.
        val notification = shadowOf(notificationManager).getNotification(0)
        assertEquals("Uploaded, click to open file", shadowOf(notification).contentText)
        assertEquals(link, shadowOf(notification.contentIntent).savedIntent.dataString)
    }

    @Test
    fun failedUploadCopiesNothingAndSaysSo() {
        UploadService.startUpload(application, "file:///no/such/file")
        assertNull(uploadedLink())
        assertEquals("Upload failed", shadowOf(shadowOf(notificationManager).getNotification(0)).contentText)
    }

    @Test
    fun otherActionMakesTheChannelAndStartNotificationButUploadsNothing() {
        // No provider serves this URI, so an upload would throw while resolving it.
        UploadService.startUpload(application, "content://nothing/1")
        // Changing the queued intent's action before it is handled shows that the channel and the
        // start notification come before any action check.
        shadowOf(application).peekNextStartedService().action = "other"
        handleStartedService()
        val channel = notificationManager.getNotificationChannel("UPLOAD_NOTIFICATION_CHANNEL")
        assertEquals(application.getString(R.string.channel_name), channel.name)
        assertEquals(application.getString(R.string.channel_description), channel.description)
        assertEquals("Starting upload", shadowOf(shadowOf(notificationManager).getNotification(0)).contentText)
    }
}
