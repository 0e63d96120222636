/*
 * Keeps a newest-first log of at most 100 bite events in memory and mirrors it to one JSON string
 * in private SharedPreferences. The constructor loads the stored log once. Every change is made in
 * memory first, and then the whole list is serialized again. Public methods are synchronized on
 * the instance, so callers only ever see a complete update. They receive copies, never the live
 * list.
 */
package com.pelrerio.log

import android.content.Context
import android.content.SharedPreferences
import com.pelrerio.learning.BiteFeatureVector
import com.pelrerio.tracker.WatchLevel
import org.json.JSONArray
import org.json.JSONObject

class EventLogManager(context: Context) {
    private val prefs = context.getSharedPreferences("fish_assistant_event_logs", Context.MODE_PRIVATE)
    /**
     * Index 0 is always the newest event, and ids strictly decrease along the list because
     * addEvent derives each new id from the first entry.
     */
    private val events = mutableListOf<BiteEventRecord>()

    init {
        loadFromDisk()
    }

    @Synchronized
    fun getAll(): List<BiteEventRecord> = events.toList()

    @Synchronized
    fun getById(id: Long): BiteEventRecord? = events.find { it.id == id }

    @Synchronized
    fun addEvent(
        level: WatchLevel,
        reason: String,
        deltaY: Float,
        confidence: Float,
        featureVector: BiteFeatureVector? = null
    ): BiteEventRecord {
        val now = System.currentTimeMillis()
        // Ids normally equal the wall-clock time in milliseconds. If the clock has not passed the
        // newest id (two events in the same millisecond, or the clock moved back), the id becomes
        // newest id + 1. For example, with a first id of 1000 and now = 1000, the new id is 1001.
        val id = if (events.isNotEmpty() && now <= events.first().id) events.first().id + 1 else now
        val newEvent = BiteEventRecord(
            id = id,
            timestamp = now,
            level = level,
            reason = reason,
            deltaY = deltaY,
            confidence = confidence,
            featureVector = featureVector
        )
        // Inserting at the front and trimming the last entry drops the oldest record, so the cap
        // stays at 100.
        events.add(0, newEvent)
        if (events.size > 100) {
            events.removeAt(events.lastIndex)
        }
        saveToDisk()
        return newEvent
    }

    @Synchronized
    fun updateFeedback(id: Long, feedback: EventFeedback, fishNote: String = ""): List<BiteEventRecord> {
        // An unknown id leaves the log untouched and skips the disk write, but a copy is still
        // returned.
        val index = events.indexOfFirst { it.id == id }
        if (index >= 0) {
            val ev = events[index]
            events[index] = ev.copy(
                feedback = feedback,
                fishNote = if (fishNote.isNotBlank()) fishNote else ev.fishNote
            )
            saveToDisk()
        }
        return events.toList()
    }

    @Synchronized
    fun clearAll(): List<BiteEventRecord> {
        events.clear()
        saveToDisk()
        return emptyList()
    }

    private fun loadFromDisk() {
        // A missing key means an empty log.
        val jsonStr = prefs.getString("events_json", null) ?: return
        // A parse failure partway through stops loading, and the records read before it stay in
        // the list.
        try {
            val array = JSONArray(jsonStr)
            events.clear()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // Unknown enum names fall back to ATTENTION and UNMARKED, so one bad field does
                // not drop the record.
                val level = WatchLevel.entries.find { it.name == obj.optString("level") } ?: WatchLevel.ATTENTION
                val feedback = EventFeedback.entries.find { it.name == obj.optString("feedback") } ?: EventFeedback.UNMARKED
                events.add(
                    BiteEventRecord(
                        id = obj.getLong("id"),
                        timestamp = obj.getLong("timestamp"),
                        level = level,
                        reason = obj.optString("reason", ""),
                        deltaY = obj.optDouble("deltaY", 0.0).toFloat(),
                        confidence = obj.optDouble("confidence", 0.0).toFloat(),
                        feedback = feedback,
                        fishNote = obj.optString("fishNote", ""),
                        featureVector = BiteFeatureVector.fromJson(obj.optJSONArray("featureVector"))
                    )
                )
            }
        } catch (e: Exception) {
        }
    }

    private fun saveToDisk() {
        try {
            val array = JSONArray()
            events.forEach { ev ->
                val obj = JSONObject()
                obj.put("id", ev.id)
                obj.put("timestamp", ev.timestamp)
                obj.put("level", ev.level.name)
                obj.put("reason", ev.reason)
                obj.put("deltaY", ev.deltaY)
                obj.put("confidence", ev.confidence)
                obj.put("feedback", ev.feedback.name)
                obj.put("fishNote", ev.fishNote)
                // A null feature vector is left out of the JSON rather than written as null.
                ev.featureVector?.let { obj.put("featureVector", it.toJson()) }
                array.put(obj)
            }
            // apply() writes asynchronously, and each call replaces the whole stored string.
            prefs.edit().putString("events_json", array.toString()).apply()
        } catch (e: Exception) {
        }
    }
}
