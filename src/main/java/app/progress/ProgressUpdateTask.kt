package app.progress

import splash.ProgressState

/** Moves the splash bar of [state] to [progress], animated. */
class ProgressUpdateTask(
    private val state: ProgressState,
    private val progress: Int,
    private val kind: Int,
) : Runnable {
    override fun run() = state.target.setProgressCompat(progress, true)
}
