/*
 * Resolves a file record into a download: its URL, file name and MIME type. findFile chooses the
 * fields to read from the object type, fetches the record on the IO dispatcher and builds the
 * content's REST URL under the user's instance URL. A result records a success or error marker; an
 * unsupported type returns before any request or marker. Any exception while fetching or reading
 * the record becomes an Error carrying its message.
 */
package com.obnerex.community.downloads

import android.webkit.MimeTypeMap
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.markError
import com.obnerex.community.sdk.User
import com.obnerex.community.sfdcid.SfdcId
import com.salesforce.androidsdk.rest.ApiVersionStrings
import com.salesforce.androidsdk.rest.RestRequest
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Outcome of findFile: Unsupported for an object type it does not read, Error for a failed request
 * or a missing field or URL.
 */
sealed class FindDownloadableResult {
    data class Downloadable(val url: URI, val fileName: String, val mimeType: String) : FindDownloadableResult()
    object Unsupported : FindDownloadableResult()
    data class Error(val reason: String) : FindDownloadableResult()
}

/**
 * Looks up a file record with the user's REST client: its name and type, and the address its
 * content is downloaded from.
 */
class DownloadRequestProcessor(
    private val activity: CommunitiesWebviewActivity,
    private val user: User.LoggedIn,
    markerScope: MarkerScope<GlobalMarker>
) : MarkerScope<GlobalMarker> by markerScope {

    /**
     * Recomputed on each access from the API version number reported for the activity.
     */
    private val sobjectsPath get() = "/services/data/${ApiVersionStrings.getVersionNumber(activity)}/sobjects"

    suspend fun findFile(id: SfdcId, fieldType: String): FindDownloadableResult {
        val fields = when (fieldType) {
            CONTENT_DOCUMENT -> "Title,FileExtension,LatestPublishedVersionId"
            CONTENT_VERSION -> "Title,FileExtension"
            ATTACHMENT -> "Name,ContentType"
            else -> return FindDownloadableResult.Unsupported
        }
        val result = try {
            val record = withContext(Dispatchers.IO) { fetch("$fieldType/$id?fields=$fields") }
            when (fieldType) {
                // A document is downloaded as its latest published version, so its URL is built
                // from that version's id rather than from the document's id.
                CONTENT_DOCUMENT -> record.toVersionDownload(record.getString("LatestPublishedVersionId"))
                CONTENT_VERSION -> record.toVersionDownload(id.value)
                else -> downloadable(
                    "$ATTACHMENT/$id/Body",
                    record.getString("Name"),
                    record.optString("ContentType").ifEmpty { null }
                )
            }
        } catch (e: Exception) {
            // The message, or the exception's simple class name when there is none, for example
            // JSONException when a required field such as Title is absent.
            FindDownloadableResult.Error(e.message ?: e::class.java.simpleName)
        }
        // Unsupported has already returned, so the result here is either Downloadable or Error.
        if (result is FindDownloadableResult.Downloadable) {
            mark(GlobalMarker.NativeDownloadsFoundFileMetadata)
        } else {
            markError(GlobalMarker.NativeDownloadsFoundFileMetadata)
        }
        return result
    }

    /** A content version's data; its file name is the title plus the extension. */
    private fun JSONObject.toVersionDownload(versionId: String): FindDownloadableResult {
        val extension = optString("FileExtension")
        val title = getString("Title")
        return downloadable(
            "$CONTENT_VERSION/$versionId/VersionData",
            if (extension.isEmpty() || title.endsWith(".$extension", true)) title else "$title.$extension",
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
        )
    }

    private fun downloadable(path: String, fileName: String, mimeType: String?) =
        FindDownloadableResult.Downloadable(
            user.restClient.instanceUrl?.resolve("$sobjectsPath/$path")
                ?: throw IllegalStateException("The user has no instance URL"),
            fileName,
            mimeType ?: DEFAULT_MIME_TYPE
        )

    /** Blocks: reads one record of the sobjects API. */
    private fun fetch(path: String): JSONObject {
        val response = user.restClient.sendSync(
            RestRequest(RestRequest.RestMethod.GET, "$sobjectsPath/$path")
        )
        // Any non-success status becomes an exception, which findFile reports as an Error such as
        // "HTTP 404".
        if (!response.isSuccess) throw IllegalStateException("HTTP ${response.statusCode}")
        // Parses the response's string form as one JSON object; text that is not an object throws
        // JSONException, which findFile also reports as an Error.
        return JSONObject(response.toString())
    }

    companion object {
        const val CONTENT_DOCUMENT = "ContentDocument"
        const val CONTENT_VERSION = "ContentVersion"
        const val ATTACHMENT = "Attachment"
        private const val DEFAULT_MIME_TYPE = "application/octet-stream"
    }
}
