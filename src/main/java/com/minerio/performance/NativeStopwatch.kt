/*
 * Wraps the Piggy stopwatch tooling. A Stopwatch holds a name, priority and options. Each start
 * registers the stopwatch with tooling.create, then starts a work item under a fresh UUID and
 * returns it as a WorkUnit. stop finds the id through tooling.workIdFromName and stops that item.
 * checkpoint starts and at once stops an item with a new id to mark a single point. The inner
 * classes share their outer instance's lazily obtained tooling.
 */
package com.minerio.performance

import com.minerio.navigation.NavigationApplication
import com.minerio.piggy.Piggy
import java.util.UUID

internal class NativeStopwatch {
  companion object {
    private const val DEFAULT_PRIORITY = 1000.0
    /**
     * Context sent with a stop whenever the caller gives none.
     */
    val defaultContext = mapOf("type" to "active")

    @JvmOverloads
    fun create(
      name: String,
      priority: Double = DEFAULT_PRIORITY,
    ) = NativeStopwatch().create(name, priority)

    private fun nextId() = UUID.randomUUID().toString()
  }

  private val tooling: Piggy by lazy {
      Piggy.instance(NavigationApplication.instance)
  }

  @JvmOverloads
  fun create(
    name: String,
    priority: Double = DEFAULT_PRIORITY,
    options: Map<String, Any?> = mapOf(),
  ) = Stopwatch(name, priority, options)

  inner class Stopwatch(
    val name: String,
    val priority: Double,
    val options: Map<String, Any?> = mapOf()
  ) {
    fun start(workName: String) = run {
      val unit = WorkUnit(name)

      // create is repeated before every start, so the first start works without any separate setup
      // step.
      tooling.create(name = name, options = options)
      tooling.start(
        stopwatchName = name,
        workName = workName,
        workId = unit.id,
        priority = priority
      )

      unit
    }

    fun stop(workName: String, context: Map<String, Any?> = defaultContext) = run {
      // Does nothing and yields null when tooling has no work id for that name.
      find(workName)?.stop(context)
    }

    // Builds a new WorkUnit around the existing id rather than keeping one, so any holder of the
    // name can stop it.
    fun find(workName: String) = tooling.workIdFromName(name, workName)?.let { WorkUnit(name, it) }

    fun checkpoint(checkpointName: String, context: Map<String, Any?> = defaultContext) = run {
      // The random id keeps each checkpoint distinct even when the same checkpoint name is reused.
      nextId().let { checkpointId ->
        tooling.create(name = name, options = options)

        tooling.start(
          stopwatchName = name,
          workName = checkpointName,
          workId = checkpointId,
          priority = priority
        )

        tooling.stop(stopwatchName = name, workId = checkpointId, context = context)
      }
    }
  }

  inner class WorkUnit(
    private val stopwatchName: String,
    val id: String = UUID.randomUUID().toString()
  ) {
    @JvmOverloads
    fun stop(context: Map<String, Any?> = defaultContext) = run {
      tooling.stop(
        stopwatchName = stopwatchName,
        workId = id,
        context = context,
      )
    }
  }
}
