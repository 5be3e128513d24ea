package com.calneno.ui.settings

// Per-pack test tags for the model pack UI.
object ModelPackTags {
    /**
     * Tags embed the pack id, so each is distinct only for unique ids.
     */
    fun row(id: String) = "model_pack_row_$id"
    fun download(id: String) = "model_pack_download_$id"
    fun cancel(id: String) = "model_pack_cancel_$id"
    fun redownload(id: String) = "model_pack_redownload_$id"
    fun delete(id: String) = "model_pack_delete_$id"
    fun toggle(id: String) = "model_pack_toggle_$id"
}
