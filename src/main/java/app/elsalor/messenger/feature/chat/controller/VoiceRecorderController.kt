/*
 * Records microphone audio into an AAC-in-MPEG-4 file under the app cache directory and publishes
 * whether it is recording and the elapsed time as StateFlows. startRecording prepares and starts a
 * MediaRecorder and only then stores the recorder, file and content URI and launches a ticker on a
 * main-thread scope. A non-null mediaRecorder marks an active recording, so a second start fails
 * until stopRecording or cancelRecording runs. Both of those end in cleanup, which releases the
 * recorder and resets every field and flow. dispose cancels any recording and then the scope, so
 * no ticker can run afterwards.
 */
package app.elsalor.messenger.feature.chat.controller

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Управляет записью голосового сообщения через MediaRecorder и отдаёт UI
 * текущую длительность. Файл пишется в cache/attachments.
 */
class VoiceRecorderController(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The ticker runs on the main thread, and SupervisorJob keeps one failed child from cancelling
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Non-null exactly while a recording is active; the guard in startRecording and the first
     * check in stopRecording depend on this.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var recordingUri: Uri? = null
    /**
     * Uses the monotonic clock, so wall-clock changes do not affect the duration the ticker
     * computes.
     */
    private var recordingStartElapsedMs: Long = 0L
    private var tickerJob: Job? = null

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    /** Прошедшее время записи — обновляется раз в 100 мс. */
    private val _recordingDurationMs = MutableStateFlow(0L)
    val recordingDurationMs: StateFlow<Long> = _recordingDurationMs.asStateFlow()

    /**
     * Старт записи. Если запись уже идёт или recorder не запустился — бросает
     * IllegalStateException с человекочитаемым сообщением.
     */
    fun startRecording() {
        check(mediaRecorder == null) { "Запись голоса уже идет." }
        val outputFile = createOutputFile()

        // The attachments directory may not exist yet, and any leftover file with the same
        // timestamp name is removed.
        outputFile.parentFile?.mkdirs()
        if (outputFile.exists()) outputFile.delete()

        // The URI is resolved before the recorder is built, so a missing FileProvider for this
        // authority throws before the microphone is taken.
        val uri = FileProvider.getUriForFile(
            appContext,
            "${appContext.packageName}.fileprovider",
            outputFile,
        )

        val recorder = buildRecorder(outputFile)
        // prepare must come before start; a failure in either leaves the controller idle because
        // no field has been assigned yet.
        try {
            recorder.prepare()
            recorder.start()
        } catch (e: Exception) {
            // The recorder is released and the partial file removed, then the error is rethrown
            // with a readable message.
            runCatching { recorder.release() }
            outputFile.delete()
            throw IllegalStateException("Не удалось начать запись голоса.", e)
        }

        // State is committed only after start succeeded.
        mediaRecorder = recorder
        recordingFile = outputFile
        recordingUri = uri
        recordingStartElapsedMs = SystemClock.elapsedRealtime()
        _recordingDurationMs.value = 0L
        _isRecording.value = true
        Log.d("VoiceRecorder", "start: ${outputFile.absolutePath}")
        startTicker()
    }

    /**
     * Stop без отмены. Возвращает URI готового m4a-файла.
     */
    fun stopRecording(): Uri {
        val recorder = mediaRecorder
            ?: throw IllegalStateException("Нет активной записи голоса.")
        val file = recordingFile
            ?: throw IllegalStateException("Файл записи отсутствует.")
        val uri = recordingUri
            ?: throw IllegalStateException("URI записи отсутствует.")

        try {
            recorder.stop()
            Log.d("VoiceRecorder", "stop success: ${file.absolutePath}")
        } catch (e: RuntimeException) {
            // stop() может кинуть RuntimeException — удаляем файл и пробрасываем
            // IllegalStateException с описанием.
            file.delete()
            Log.e("VoiceRecorder", "stop failed", e)
            throw IllegalStateException("Не удалось завершить запись голоса.", e)
        } finally {
            // This runs on both success and failure, so afterwards the controller is always idle;
            // the file is kept here because the failure path already deleted it.
            cleanup(deleteFile = false)
        }

        return uri
    }

    /** Отмена без отправки — recorder сбрасывается, файл удаляется. */
    fun cancelRecording() {
        Log.d("VoiceRecorder", "cancel")
        // With no active recording, this only resets the flows.
        cleanup(deleteFile = true)
    }

    /** Полная очистка при уничтожении контроллера. */
    fun dispose() {
        cancelRecording()
        scope.cancel()
    }

    private fun buildRecorder(outputFile: File): MediaRecorder {
        // MediaRecorder needs the audio source set before the output format, and the format set
        // before the encoder, so this order matters: 128 kbps AAC at 44.1 kHz.
        return MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(128_000)
            setAudioSamplingRate(44_100)
            setOutputFile(outputFile.absolutePath)
        }
    }

    private fun startTicker() {
        tickerJob?.cancel()
        tickerJob = scope.launch {
            while (true) {
                // For example, a start at 5000 ms and a current time of 7350 ms gives 2350 ms; the
                // loop ends only through cancellation.
                _recordingDurationMs.value = SystemClock.elapsedRealtime() - recordingStartElapsedMs
                delay(RECORDING_TICK_MS)
            }
        }
    }

    private fun cleanup(deleteFile: Boolean) {
        tickerJob?.cancel()
        tickerJob = null
        val recorder = mediaRecorder
        mediaRecorder = null
        // Each call is wrapped separately, so a failing reset still lets release run.
        runCatching { recorder?.reset() }
        runCatching { recorder?.release() }
        val file = recordingFile
        recordingFile = null
        recordingUri = null
        recordingStartElapsedMs = 0L
        _recordingDurationMs.value = 0L
        _isRecording.value = false
        if (deleteFile && file != null) file.delete()
    }

    private fun createOutputFile(): File {
        val directory = File(appContext.cacheDir, "attachments")
        // The name comes from the wall-clock milliseconds, so two starts in the same millisecond
        // reuse one path.
        return File(directory, "voice-note-${System.currentTimeMillis()}.m4a")
    }

    private companion object {
        const val RECORDING_TICK_MS = 100L
    }
}
