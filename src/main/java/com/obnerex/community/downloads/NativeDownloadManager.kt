package com.obnerex.community.downloads

import com.obnerex.community.sfdcid.SfdcId

/**
 * Downloads a file record of the community with the system's download manager.
 */
interface NativeDownloadManager {
    /**
     * [fieldType] is the object type of the record [id] names: ContentDocument, ContentVersion or
     * Attachment.
     */
    suspend fun enqueue(id: SfdcId, fieldType: String)
}
