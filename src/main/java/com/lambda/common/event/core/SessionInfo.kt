/*
 * Holds one analytics session's state: a random id, start time, last-event time and a
 * resume-from-background flag. It stores these as four keys in the SPUtils store named after
 * Event's simple class name. writeSessionToDisk saves the current values, getStoredSessionInfo
 * rebuilds an instance from them, and clearSavedSessionFromDisk removes them. A restore returns
 * null unless a write happened earlier and no clear came after it.
 */
package com.lambda.common.event.core

import com.lambda.common.event.Event
import com.blankj.utilcode.util.SPUtils

import java.util.UUID

/**
 * Информации об активной сессии
 */
data class SessionInfo(
    /**
     * Идентификатор сессии
     */
    var sessionId: UUID = UUID.randomUUID(),

    /**
     * Unix-время начала сессии
     */
    var sessionStartTime: Long = System.currentTimeMillis(),

    /**
     * Unix-время последнего полученного события
     */
    var sessionLastEventTime: Long = 0,

    /**
     * Флаг открытия приложения с фона
     */
    var isResumeFromBackground: Boolean = false,
) {

    /**
     * Время жизни сессии
     */
    val duration: Long
        get() = if (sessionLastEventTime != 0L)
            /**
             * A last-event time of 0 means no event has arrived yet, so duration is 0 rather than
             * negative; for example, start 1000 and last event 4000 give 3000 ms.
             */
            sessionLastEventTime - sessionStartTime
        else 0


    /**
     * Сохранить текущую сессию
     */
    fun writeSessionToDisk() {
        // The store name must match the one used in getStoredSessionInfo and
        // clearSavedSessionFromDisk, or these keys would not be found there.
        SPUtils.getInstance(Event::class.java.simpleName)
            .put("session_id", sessionId.toString())
        SPUtils.getInstance(Event::class.java.simpleName)
            .put("is_resume_from_background", isResumeFromBackground)
        SPUtils.getInstance(Event::class.java.simpleName)
            .put("last_session_info_start_time", sessionStartTime)
        SPUtils.getInstance(Event::class.java.simpleName)
            .put("last_session_info_end_time", sessionLastEventTime)
    }

    companion object {
        /**
         * Удалить сохраненную сессию
         */
        fun clearSavedSessionFromDisk() {
            SPUtils.getInstance(Event::class.java.simpleName)
                .remove("session_id")
            SPUtils.getInstance(Event::class.java.simpleName)
                .remove("is_resume_from_background")
            SPUtils.getInstance(Event::class.java.simpleName)
                .remove("last_session_info_start_time")
            SPUtils.getInstance(Event::class.java.simpleName)
                .remove("last_session_info_end_time")
        }

        /**
         * Получить информацию о сессии
         */
        fun getStoredSessionInfo(
        ): SessionInfo? {

            val sessionId = SPUtils.getInstance(Event::class.java.simpleName)
                .getString("session_id", "")



            // An empty id means nothing was saved or the save was cleared, so there is no session
            // to restore.
            if (sessionId.isEmpty()) {
                return null
            }


            // The constructor defaults (fresh UUID, current time) are replaced by stored values,
            // and missing time keys read as 0, which makes duration 0. A stored id that is not a
            // valid UUID makes UUID.fromString throw.
            return SessionInfo().apply {
                this.sessionId = UUID.fromString(sessionId)
                this.isResumeFromBackground = SPUtils.getInstance(Event::class.java.simpleName)
                    .getBoolean("is_resume_from_background", false)
                this.sessionStartTime = SPUtils.getInstance(Event::class.java.simpleName)
                    .getLong("last_session_info_start_time", 0)
                this.sessionLastEventTime = SPUtils.getInstance(Event::class.java.simpleName)
                    .getLong("last_session_info_end_time", 0)
            }
        }
    }
}
