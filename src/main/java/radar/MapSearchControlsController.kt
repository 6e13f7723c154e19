/*
 * Hosts a Compose overlay of map controls inside a plain FrameLayout. The controller acts as its
 * own lifecycle, view-model and saved-state owner, so the ComposeView does not depend on an owner
 * from the host. attach restores state, moves the lifecycle to RESUMED, wires inset listeners and
 * adds the view; dispose removes it and moves to DESTROYED, which ends the composition. Legend,
 * map-type and inset state live in a Compose state holder, while radar frame state is pulled
 * through the radarState lambda. User actions arrive through one callbacks object and are routed
 * to the constructor lambdas, some after updating local state.
 */
package radar

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.unit.Dp

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner

import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

@OptIn(ExperimentalComposeUiApi::class)
internal class MapSearchControlsController(
    private val radarState: () -> RadarFrameState,
    private val onToggleRadar: (Boolean) -> Unit,
    private val onToggleOpacity: () -> Unit,
    private val onTogglePlay: () -> Unit,
    private val onSeek: (Int) -> Unit,
    private val onChangeMapType: (Boolean) -> Unit,
    private val onZoomIn: () -> Unit,
    private val onZoomOut: () -> Unit,
    private val onTapRefresh: () -> Unit,
    private val onRequestCurrentLocation: () -> Unit,
) : LifecycleOwner,
    ViewModelStoreOwner,
    SavedStateRegistryOwner {

    /**
     * Its state is set directly by attach and dispose, not by any host lifecycle.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    override val viewModelStore: ViewModelStore = ViewModelStore()
    private var composeView: ComposeView? = null
    /**
     * The setContent lambda reads this value, so assigning a new state schedules a recomposition.
     */
    private val uiState = mutableStateOf(MapSearchControlsState())

    /**
     * Built once so the same instance is passed to the screen on every recomposition.
     */
    private val callbacks =
        RadarControlCallbacks(
            onToggleRadar = { enabled -> handleToggleRadar(enabled) },
            onToggleLegend = { toggleLegendExpanded() },
            onToggleOpacity = { invokeOpacityToggle() },
            onTogglePlay = { invokeTogglePlay() },
            onSeek = { index -> invokeSeek(index) },
            onChangeMapType = { isSatellite -> handleMapTypeChange(isSatellite) },
            onZoomIn = { invokeZoomIn() },
            onZoomOut = { invokeZoomOut() },
            onTapRefresh = { invokeTapRefresh() },
            onRequestCurrentLocation = { invokeRequestCurrentLocation() },
        )
    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateController.savedStateRegistry

    fun attach(root: FrameLayout) {
        // Repeated attach calls do nothing while a view is attached.
        if (composeView != null) return
        // Restores with no bundle while the lifecycle is still INITIALIZED, because the
        // saved-state controller requires this before the state advances.
        savedStateController.performRestore(null)
        // Jumping straight to RESUMED dispatches the CREATED and STARTED events to observers along
        // the way.
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        attachInsetsListeners(root)
        val context = root.context
        val view =
            ComposeView(context).apply {
                layoutParams =
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    )
                // The three owners must be set before composition starts, since Compose looks them
                // up from the view tree.
                setViewTreeLifecycleOwner(this@MapSearchControlsController)
                setViewTreeViewModelStoreOwner(this@MapSearchControlsController)
                setViewTreeSavedStateRegistryOwner(this@MapSearchControlsController)
                // The recomposer follows lifecycleRegistry rather than the window, so it pauses or
                // stops with this controller's state.
                val compositionContext =
                    createLifecycleAwareWindowRecomposer(lifecycle = lifecycleRegistry)
                setParentCompositionContext(compositionContext)
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(this@MapSearchControlsController))
                setContent {
                    MapSearchControlsScreen(
                        uiState = uiState.value,
                        radarState = radarState(),
                        callbacks = callbacks,
                    )
                }
            }
        root.addView(view)
        composeView = view
    }

    fun dispose() {
        // The view is removed only while it still has a ViewGroup parent.
        composeView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
        }
        composeView = null
        // DESTROYED triggers the DisposeOnLifecycleDestroyed strategy and stops the
        // lifecycle-aware recomposer.
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        viewModelStore.clear()
    }

    /** Updates the map type shown by the controls without notifying [onChangeMapType]. */
    fun updateMapType(isSatellite: Boolean) {
        setUiState(uiState.value.copy(isSatellite = isSatellite))
    }

    private fun setUiState(state: MapSearchControlsState) {
        uiState.value = state
    }

    private fun attachInsetsListeners(layout: FrameLayout) {
        // Applies insets at once in case the layout is already attached; the listeners cover later
        // attachment and inset changes.
        updateWindowInsets(layout)
        layout.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    updateWindowInsets(v)
                }

                override fun onViewDetachedFromWindow(v: View) = Unit
            },
        )
        layout.setOnApplyWindowInsetsListener { view, insets ->
            updateWindowInsets(view)
            // Returns the view's default inset handling after recording the top inset.
            view.onApplyWindowInsets(insets)
        }
    }

    private fun updateWindowInsets(view: View) {
        // Falls back to the activity's decor view when this view has no insets yet; if neither has
        // any, the stored inset is left unchanged.
        val insets = view.rootWindowInsets ?: (findActivity(view.context)?.window?.decorView?.rootWindowInsets) ?: return
        val topPx = if (Build.VERSION.SDK_INT >= 30) {
            insets.getInsets(WindowInsets.Type.statusBars()).top
        } else {
            @Suppress("DEPRECATION")
            insets.systemWindowInsetTop
        }
        // Float division converts pixels to dp: for example, 72 px at density 3.0 gives 24 dp.
        val topInsetDp = Dp(topPx / view.resources.displayMetrics.density)
        // Writes only on change to avoid an extra recomposition.
        if (uiState.value.topInset != topInsetDp) {
            uiState.value = uiState.value.copy(topInset = topInsetDp)
        }
    }

    private fun findActivity(context: Context): Activity? {
        var current = context
        // Unwraps ContextWrapper layers until it reaches an Activity, and returns null at the
        // first context that is neither.
        while (true) {
            if (current is Activity) {
                return current
            }
            current = (current as? ContextWrapper)?.baseContext ?: return null
        }
    }

    private fun handleToggleRadar(enabled: Boolean) {
        // Turning the radar on collapses the legend, while turning it off leaves the legend as it
        // is; the caller is notified in both cases.
        if (enabled) {
            setUiState(uiState.value.copy(isLegendExpanded = false))
        }
        onToggleRadar(enabled)
    }

    private fun toggleLegendExpanded() {
        // Legend expansion is local state only, and no constructor callback is told about it.
        setUiState(uiState.value.copy(isLegendExpanded = !uiState.value.isLegendExpanded))
    }

    /**
     * This and the other invoke methods forward to their constructor lambdas without touching
     * uiState.
     */
    private fun invokeOpacityToggle() {
        onToggleOpacity()
    }

    private fun invokeTogglePlay() {
        onTogglePlay()
    }

    private fun invokeSeek(index: Int) {
        onSeek(index)
    }

    private fun handleMapTypeChange(isSatellite: Boolean) {
        // The local flag is set first, then the user's choice is passed on to the caller.
        setUiState(uiState.value.copy(isSatellite = isSatellite))
        onChangeMapType(isSatellite)
    }

    private fun invokeZoomIn() {
        onZoomIn()
    }

    private fun invokeZoomOut() {
        onZoomOut()
    }

    private fun invokeTapRefresh() {
        onTapRefresh()
    }

    /**
     * The location request is forwarded unchanged; any result reaches the controls only through
     * the caller.
     */
    private fun invokeRequestCurrentLocation() {
        onRequestCurrentLocation()
    }

}
