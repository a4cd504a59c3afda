/*
 * Sends the device's local changes to a sync server in one JSON POST and turns the reply into
 * domain records. sync builds the payload from the device id, the stored cursor and the four lists
 * of a SyncBundle, passing each record through its matching serializer. It then posts the payload,
 * reads the reply and hands it to parseResponse. parseResponse rebuilds Machine, Workout,
 * WorkoutSet and WorkoutPhoto lists, marks every record not dirty, and writes inline photo bytes
 * to disk through photoStore as it goes. Serializer and parser use the same keys, with
 * Machine.description sent as "notes".
 */
package com.weltano.workouttracker.data

import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class SyncClient(
    private val preferences: AppPreferences,
    private val photoStore: PhotoStore,
) {
    /**
     * The network I/O blocks the calling thread. The call throws on a non-2xx status or a
     * malformed reply, and it only reads the cursor from preferences, never saving the returned
     * one.
     */
    fun sync(local: SyncBundle): SyncResponse {
        val payload = JSONObject().apply {
            put("deviceId", preferences.deviceId)
            put("cursor", preferences.syncCursor)
            put("machines", JSONArray(local.machines.map(::machineJson)))
            put("workouts", JSONArray(local.workouts.map(::workoutJson)))
            put("sets", JSONArray(local.sets.map(::setJson)))
            put("photos", JSONArray(local.photos.map(::photoJson)))
        }

        // Trimming stops a base URL that ends in "/" from producing a doubled slash before
        // v1/sync.
        val endpoint = preferences.serverUrl.trimEnd('/') + "/v1/sync"
        val connection = URL(endpoint).openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = "POST"
                // Timeouts are in milliseconds: 20 s to connect and 60 s for reading the reply.
                connectTimeout = 20_000
                readTimeout = 60_000
                doOutput = true
                setRequestProperty("Authorization", "Bearer ${preferences.apiToken}")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            // The body is fully written and closed before responseCode is read, and reading
            // responseCode is what completes the request.
            connection.outputStream.bufferedWriter().use { it.write(payload.toString()) }
            val code = connection.responseCode
            // For non-2xx codes inputStream throws, so errorStream is used instead; it can be
            // null, which is why the safe calls and orEmpty fall back to "".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // If the error body is not JSON or has no "detail", the message falls back to the
                // code, for example "Sync server returned HTTP 500".
                val detail = runCatching { JSONObject(body).optString("detail") }.getOrNull()
                throw IllegalStateException(detail?.takeIf { it.isNotBlank() } ?: "Sync server returned HTTP $code")
            }
            // A 2xx reply that is empty or lacks "changes" or "cursor" throws a JSONException
            // here.
            return parseResponse(JSONObject(body))
        } finally {
            // Runs after success and on every thrown path.
            connection.disconnect()
        }
    }

    /**
     * Required keys use get* and throw if absent. Optional keys use opt* and default to "", 0 or
     * false.
     */
    private fun parseResponse(root: JSONObject): SyncResponse {
        val changes = root.getJSONObject("changes")
        val machines = changes.getJSONArray("machines").objects().map { json ->
            Machine(
                id = json.getString("id"),
                name = json.getString("name"),
                description = json.optString("notes"),
                lastUsedAt = json.optLong("lastUsedAt"),
                updatedAt = json.getLong("updatedAt"),
                deleted = json.optBoolean("deleted"),
                dirty = false,
            )
        }
        val workouts = changes.getJSONArray("workouts").objects().map { json ->
            Workout(
                id = json.getString("id"),
                title = json.getString("title"),
                startedAt = json.getLong("startedAt"),
                endedAt = json.nullableLong("endedAt"),
                notes = json.optString("notes"),
                updatedAt = json.getLong("updatedAt"),
                deleted = json.optBoolean("deleted"),
                dirty = false,
            )
        }
        val sets = changes.getJSONArray("sets").objects().map { json ->
            WorkoutSet(
                id = json.getString("id"),
                workoutId = json.getString("workoutId"),
                machineId = json.getString("machineId"),
                reps = json.getInt("reps"),
                weight = json.getDouble("weight"),
                notes = json.optString("notes"),
                position = json.getInt("position"),
                updatedAt = json.getLong("updatedAt"),
                deleted = json.optBoolean("deleted"),
                dirty = false,
            )
        }
        val photos = changes.getJSONArray("photos").objects().map { json ->
            val photoId = json.getString("id")
            // Falls back to image/jpeg when the server sends no mimeType.
            val mime = json.optString("mimeType", "image/jpeg")
            val encoded = json.optString("dataBase64")
            // Without inline bytes nothing is written to disk and localPath stays "".
            val path = if (encoded.isNotBlank()) {
                photoStore.saveRemote(photoId, mime, Base64.decode(encoded, Base64.DEFAULT))
            } else {
                ""
            }
            WorkoutPhoto(
                id = photoId,
                workoutId = json.getString("workoutId"),
                localPath = path,
                mimeType = mime,
                caption = json.optString("caption"),
                updatedAt = json.getLong("updatedAt"),
                deleted = json.optBoolean("deleted"),
                dirty = false,
            )
        }
        return SyncResponse(
            cursor = root.getLong("cursor"),
            bundle = SyncBundle(machines, workouts, sets, photos),
        )
    }

    private fun machineJson(value: Machine) = JSONObject().apply {
        put("id", value.id)
        put("name", value.name)
        // Sent under "notes" so that parseResponse reads it back into description.
        put("notes", value.description)
        put("lastUsedAt", value.lastUsedAt)
        put("updatedAt", value.updatedAt)
        put("deleted", value.deleted)
    }

    private fun workoutJson(value: Workout) = JSONObject().apply {
        put("id", value.id)
        put("title", value.title)
        put("startedAt", value.startedAt)
        // Sends an explicit JSON null, so the key stays present when endedAt is unset.
        put("endedAt", value.endedAt ?: JSONObject.NULL)
        put("notes", value.notes)
        put("updatedAt", value.updatedAt)
        put("deleted", value.deleted)
    }

    private fun setJson(value: WorkoutSet) = JSONObject().apply {
        put("id", value.id)
        put("workoutId", value.workoutId)
        put("machineId", value.machineId)
        put("reps", value.reps)
        put("weight", value.weight)
        put("notes", value.notes)
        put("position", value.position)
        put("updatedAt", value.updatedAt)
        put("deleted", value.deleted)
    }

    private fun photoJson(value: WorkoutPhoto) = JSONObject().apply {
        put("id", value.id)
        put("workoutId", value.workoutId)
        put("mimeType", value.mimeType)
        put("caption", value.caption)
        put("updatedAt", value.updatedAt)
        put("deleted", value.deleted)
        // Bytes go only with live photos whose file still exists; deleted or missing files send
        // metadata only. NO_WRAP keeps the Base64 free of line breaks.
        if (!value.deleted && value.localPath.isNotBlank()) {
            val file = File(value.localPath)
            if (file.exists()) put("dataBase64", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
        }
    }
}

/**
 * Throws if any element is not a JSON object.
 */
private fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { index -> getJSONObject(index) }

/**
 * Returns null both for an absent key and for an explicit JSON null.
 */
private fun JSONObject.nullableLong(key: String): Long? =
    if (has(key) && !isNull(key)) getLong(key) else null
