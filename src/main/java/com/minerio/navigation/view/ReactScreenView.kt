/*
 * Lays out one screen as a full-size FrameLayout: a ReactComponentView underneath, a vertical
 * strip of status-bar spacer and Toolbar above it, and a thin progress bar, hidden at first, on
 * top. layoutAndRedraw applies a Screen to all of these: the component's top margin, title and
 * badge, animated background colours with a shadow afterwards, system UI flags, the back button
 * and the menu buttons. mount registers this view on the navigation event bus before mounting the
 * component and drawing without animation. An UpdateScreenEvent for the same screenId then redraws
 * with animated colours and resolves or rejects. Identity, visibility and serialization are read
 * from the inner component, and obscure() re-arms the one-time button-appear events.
 */
package com.minerio.navigation.view

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat

import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.WritableNativeMap
import com.minerio.navigation.IPromise
import com.minerio.navigation.IReactComponentView
import com.minerio.navigation.IStyles
import com.minerio.navigation.NavigationApplication
import com.minerio.navigation.NavigationModule
import com.minerio.navigation.R
import com.minerio.navigation.anim.ScreenPropertyAnimator
import com.minerio.navigation.event.JsEvent
import com.minerio.navigation.event.UpdateScreenEvent
import com.minerio.navigation.ext.*
import com.minerio.navigation.schema.types.Badge
import com.minerio.navigation.schema.types.Screen
import com.minerio.navigation.schema.types.SystemStatusBar
import com.minerio.navigation.schema.types.TopBarButton
import com.minerio.navigation.util.*

import kotlin.math.roundToInt

import org.greenrobot.eventbus.Subscribe

open class ReactScreenView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), IReactComponentView {

    /**
     * Called on a toolbar back press when the screen does not cancel the default back action;
     * unmount() clears it.
     */
    var toolbarBackListener: ((self: ReactScreenView) -> Unit)? = null

    private lateinit var toolbar: Toolbar
    private lateinit var statusBar: View
    private lateinit var toolbarWithStatusBar: LinearLayout
    private lateinit var component: ReactComponentView
    private lateinit var propertyAnimator: ScreenPropertyAnimator
    /**
     * Toolbar height plus status bar height in pixels; it is the component's top margin whenever a
     * visible top bar is drawn.
     */
    private var toolbarHeightPx: Int = 0
    final override var screen: Screen? = null
        private set
    /**
     * These two flags limit each button-appear event to one per visible period; obscure() resets
     * them.
     */
    private var sentCloseButtonAppearedEvent: Boolean = false
    private var sentBackButtonAppearedEvent: Boolean = false
    /**
     * The title badge attached to the toolbar by the last redraw; it is removed and rebuilt on
     * every redraw.
     */
    private var titleBadge: View? = null

    init {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The sum of 56dp and 24dp, each converted to pixels, since the strip holds the toolbar
        // below a status-bar-height spacer.
        toolbarHeightPx = dpToPx(TOOLBAR_HEIGHT_DP).toInt() + getStatusBarHeight()

        statusBar = View(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight())
        }

        toolbar = Toolbar(context).apply {
            this.id = R.id.screenTopBar
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            ViewCompat.setElevation(this, 0f)
        }

        toolbarWithStatusBar = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP
            }
            // The spacer sits above the toolbar in the vertical strip, which keeps the toolbar
            // below the system status bar area.
            addView(statusBar)
            addView(toolbar)
        }
        // The BOUNDS outline lets an elevation set on the whole strip cast a shadow around its
        // rectangle.
        toolbarWithStatusBar.outlineProvider = ViewOutlineProvider.BOUNDS

        val progressBar = (
            ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
                .apply {
                    this.id = R.id.screenProgressBar
                    val height = dpToPx(PROGRESS_BAR_HEIGHT_DP).toInt()
                    val lp = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height).apply {
                        gravity = Gravity.TOP
                    }
                    layoutParams = lp
                    setPadding(0, 0, 0, 0)
                    // Overlap the bottom edge of the toolbar
                    lp.setMargins(0, toolbarHeightPx - dpToPx(PROGRESS_BAR_MARGIN_DP).toInt(), 0, 0)
                    progressDrawable = AppCompatResources.getDrawable(context, R.drawable.top_bar_progress)
                    // With elevation 100 the bar draws above the toolbar strip, and a null outline
                    // means it casts no shadow of its own.
                    ViewCompat.setElevation(this, PROGRESS_BAR_ELEVATION)
                    outlineProvider = null
                    setVisible(false)
                }
            )

        component = ReactComponentView(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                // Starting margin only; layoutAndRedraw recomputes it for each screen.
                topMargin = toolbarHeightPx
            }
        }

        // Children are added bottom to top, so the toolbar strip covers the component and the
        // progress bar covers both.
        addView(component)
        addView(toolbarWithStatusBar)
        addView(progressBar)

        // The animator is handed the toolbar and the status-bar spacer, whose background colours
        // layoutAndRedraw changes through it.
        propertyAnimator = ScreenPropertyAnimator(
            toolbar, statusBar
        )
    }

    override fun forceLayout() {
        super.forceLayout()

        // Passes the forced layout on to the nested component as well.
        component.forceLayout()
    }

    /**
     * True for modal roots and tab roots whatever the options say, otherwise only when
     * topBar.hideBackButton is true; false while no screen is set.
     */
    private val hideBackButton: Boolean
        get() {
            val screen = this.screen
            if (screen == null) {
                return false
            }

            if (Screen.Flag.IsModalRoot.exists(screen.flags) || Screen.Flag.IsTabRoot.exists(screen.flags)) {
                return true
            }

            return screen.topBar?.hideBackButton == true
        }

    /**
     * Applies a Screen to every part of this view and stores it as the current screen; a null
     * screen changes nothing. With animateColors false the colour changes are requested without
     * animation.
     */
    private fun layoutAndRedraw(screen: Screen?, animateColors: Boolean) {
        if (screen == null) {
            return
        }

        this.screen = screen
        this.setBackgroundColor(screen.backgroundColor ?: defaults.screenBackgroundColor)

        // Zero when the screen draws under the system status bar, else 24dp in pixels.
        val statusBarHeight = if (screen.drawUnderSystemStatusBar) 0 else getStatusBarHeight()
        (component.layoutParams as LayoutParams).topMargin =
            if (screen.drawUnderTopBar) {
                // Drawing under the top bar: the component starts at 0 or at the status bar
                // height. Otherwise a missing or hidden top bar gives 24dp, and a visible one
                // gives the full 80dp strip height.
                statusBarHeight
            } else {
                if (screen.topBar == null) {
                    getStatusBarHeight()
                } else if (screen.topBar.hidden) {
                    getStatusBarHeight()
                } else {
                    toolbarHeightPx
                }
            }
        component.requestLayout()

        // Removing the old badge before building a new one keeps redraws from stacking badges on
        // the toolbar.
        titleBadge?.checkedRemoveFromParent()
        titleBadge = null

        if (screen.topBar == null) {
            // Returns before colours, system bar flags, title and buttons are touched.
            toolbar.setGone(true)
            return
        }

        val topBar = screen.topBar
        if (topBar.hidden) {
            toolbar.setGone(true)
            return
        }
        toolbar.setVisible(true)

        topBar.titleBadge?.let { badge ->
            titleBadge = createBadgeView(badge)
            toolbar.addView(titleBadge)
        }

        val topBarColorIsTransparent = isColorTransparent(topBar.backgroundColor)
        // Whether a top-bar or status-bar colour counts as transparent is decided by
        // isColorTransparent.
        val statusBarColorIsTransparent = isColorTransparent(screen.systemStatusBar?.backgroundColor)
        // The view that receives the shadow once both color animations have completed
        val elevatedView: View? =
            if (topBarColorIsTransparent && statusBarColorIsTransparent) {
                null
            } else if (topBarColorIsTransparent && !statusBarColorIsTransparent) {
                // For example, a transparent toolbar under an opaque status bar puts the shadow on
                // the status bar spacer alone.
                statusBar
            } else if (!topBarColorIsTransparent && statusBarColorIsTransparent) {
                toolbar
            } else {
                toolbarWithStatusBar
            }

        // All three elevations are cleared first, so no shadow from an earlier redraw shows while
        // the colours change.
        ViewCompat.setElevation(statusBar, 0f)
        ViewCompat.setElevation(toolbarWithStatusBar, 0f)
        ViewCompat.setElevation(toolbar, 0f)

        // Shared by the callback passed to both updateColor calls; the shadow is applied on its
        // second call, and only when showBorder is set.
        var completionCount = 0
        val animationCompletion = {
            completionCount++
            if (completionCount == 2 && topBar.showBorder) {
                elevatedView?.let { ViewCompat.setElevation(it, dpToPx(SHADOW_ELEVATION_DP)) }
            }
        }

        propertyAnimator.updateColor(
            ScreenPropertyAnimator.Property.ToolbarBackground,
            screen,
            animateColors,
            animationCompletion
        )

        // Needs this view's context to be an Activity; any other context throws a
        // ClassCastException.
        val activity = context as Activity
        setSystemVisibilityFlag(activity, View.SYSTEM_UI_FLAG_LAYOUT_STABLE, true)
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the window content extend behind the system
        // status bar, which the spacer view then covers.
        setSystemVisibilityFlag(activity, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, true)
        val statusBarIsDark = when (screen.getResolvedStatusBarTextStyle()) {
            SystemStatusBar.TextStyle.Dark -> true
            else -> false
        }
        // LIGHT_STATUS_BAR requests dark status bar icons, so it is set only when the resolved
        // text style is Dark.
        setSystemVisibilityFlag(activity, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, statusBarIsDark)

        propertyAnimator.updateColor(
            ScreenPropertyAnimator.Property.StatusBarBackground, screen, animateColors, animationCompletion
        )
        // A transparent window status bar lets the spacer's animated colour show through behind
        // the icons.
        activity.window.statusBarColor = Color.TRANSPARENT

        toolbar.setTitleTextColor(topBar.textColor ?: defaults.topBarTextColor)
        // A non-empty title image replaces the text title; otherwise any earlier logo is cleared.
        if (topBar.titleImage.uri.isNotEmpty()) {
            toolbar.title = ""
            toolbar.logo = this.resourceMapper.drawable(context, topBar.titleImage.uri)
        } else {
            toolbar.title = topBar.title
            toolbar.logo = null
        }

        val topBarTintColor = topBar.tintColor ?: defaults.topBarTintColor

        if (hideBackButton) {
            toolbar.navigationIcon = null
        } else {
            val backButtonImage = screen.defaultBackButtonImage
            val backButtonIcon =
                if (backButtonImage != null) {
                    this.resourceMapper.drawable(context, backButtonImage.uri)
                } else {
                    AppCompatResources.getDrawable(context, R.drawable.ic_back_dark)
                }
            // Icon order: the screen's own back button image, else the built-in dark arrow, tinted
            // with the top bar tint colour.
            toolbar.navigationIcon = backButtonIcon?.tint(topBarTintColor)
            // Each press first reports the synthetic back press, then either sends OnBackPressed
            // to JS when the screen cancels the default back action, or calls toolbarBackListener.
            // The listener keeps the screen passed to this redraw.
            toolbar.setNavigationOnClickListener {
                sendSyntheticTopBarButtonEvent(JsEvent.OnTopBarBackButtonPressed, screen)
                if (screen.cancelDefaultBackPress) {
                    sendButtonPress(JsEvent.OnBackPressed.value)
                } else {
                    toolbarBackListener?.invoke(this)
                }
            }

            // Sent once per visible period, even though every redraw passes through here.
            if (!sentBackButtonAppearedEvent) {
                sentBackButtonAppearedEvent = true
                sendSyntheticTopBarButtonEvent(JsEvent.OnTopBarBackButtonAppear, screen)
            }
        }

        // Clearing the menu first keeps repeated redraws from duplicating the action items.
        toolbar.menu.clear()

        // Maps a menu item id back to its button: 0 is the left button, -1 the synthesized close
        // button, and any id of 1 or more indexes rightButtons at id minus 1, so id 3 presses
        // rightButtons[2].
        val buttonCallback: (Int) -> Unit = { index ->
            if (index == LEFT_BUTTON_ID) {
                sendButtonPress(JsEvent.OnTopBarButtonPressed.value, topBar.leftButton!!.id)
            } else if (index == SYNTHESIZED_CLOSE_BUTTON_ID) {
                if (screen.synthesizeCloseButton) {
                    sendSyntheticTopBarButtonEvent(JsEvent.OnTopBarSyntheticCloseButtonPressed, screen)

                    // Null when there is no react context, no active instance, or the lookup
                    // throws; then the close press dismisses nothing.
                    val module = try {
                        val reactContext = NavigationApplication.instance.reactContext
                        if (reactContext != null && reactContext.hasActiveReactInstance()) {
                            reactContext.getNativeModule(NavigationModule::class.java)
                        } else {
                            null
                        }
                    } catch (e: Exception) {
                        null
                    }

                    if (module != null) {
                        val context = WritableNativeMap()
                        context.putString("containerId", screen.containerId)
                        // Dismisses by this screen's containerId; IPromise.none means the result
                        // is not observed.
                        module.dismiss(
                            context,
                            IPromise.none
                        )
                    }
                }
            } else {
                val button = topBar.rightButtons[index - RIGHT_BUTTON_ID_START]
                sendButtonPress(JsEvent.OnTopBarButtonPressed.value, button.id)
            }
        }
        // A synthesized close button replaces the left and right buttons completely.
        if (screen.synthesizeCloseButton) {
            val closeButtonImage = screen.defaultCloseButtonImage
            val closeButtonIcon: Drawable? =
                if (closeButtonImage != null) {
                    this.resourceMapper.drawable(context, closeButtonImage.uri)
                } else {
                    AppCompatResources.getDrawable(context, R.drawable.ic_close_dark)
                }
            // No testId and no title; Original render mode means item.tint is skipped, although
            // createButtonView still tints the icon.
            addButtonToToolbar(toolbar, buttonCallback, SYNTHESIZED_CLOSE_BUTTON_ID, "",
                true, topBarTintColor, "", closeButtonIcon, null, TopBarButton.ImageRenderMode.Original)

            if (!sentCloseButtonAppearedEvent) {
                sentCloseButtonAppearedEvent = true
                sendSyntheticTopBarButtonEvent(JsEvent.OnTopBarSyntheticCloseButtonAppear, screen)
            }
        } else {
            topBar.leftButton?.let { leftButton ->
                addButtonToToolbar(toolbar, buttonCallback, LEFT_BUTTON_ID, topBarTintColor, leftButton)
            }

            // IDs must start from 1 as 0 is reserved for the leftButton
            topBar.rightButtons.forEachIndexed { index, button ->
                addButtonToToolbar(toolbar, buttonCallback, index + RIGHT_BUTTON_ID_START, topBarTintColor, button)
            }
        }
    }

    override val componentName: String
        get() = component.componentName

    /**
     * Builds a centred stack in a FrameLayout: an optional border circle of size plus twice the
     * border width, a filled circle of size, and the count text in a box of size minus 3, all in
     * dp. For example size 16 with border 2 gives 20dp, 16dp and 13dp.
     */
    private fun createBadgeView(badge: Badge): View {
        val size = badge.size
        val backgroundColor = badge.backgroundColor
        val borderColor = badge.borderColor
        val borderWidth = badge.borderWidth
        val textColor = badge.textColor

        val badgeContainer = FrameLayout(context)

        // The border circle is only drawn when a border colour is given and the width is positive.
        if (borderColor != null && borderWidth > 0) {
            val borderBadgeView = ImageView(context)
            val borderBadgePixelSize = dpToPx(size + 2 * borderWidth).roundToInt()
            borderBadgeView.setImageResource(R.drawable.top_bar_button_badge)
            val ivParams = LayoutParams(borderBadgePixelSize, borderBadgePixelSize).apply {
                gravity = Gravity.CENTER
            }
            borderBadgeView.layoutParams = ivParams
            borderBadgeView.imageTintList = ColorStateList.valueOf(borderColor)
            badgeContainer.addView(borderBadgeView)
        }

        val badgeView = ImageView(context).apply {
            setImageResource(R.drawable.top_bar_button_badge)
            layoutParams = LayoutParams(
                this@ReactScreenView.dpToPx(size),
                this@ReactScreenView.dpToPx(size)
            ).apply {
                gravity = Gravity.CENTER
            }
            imageTintList = ColorStateList.valueOf(backgroundColor)
        }
        badgeContainer.addView(badgeView)

        val text = TextView(context).apply {
            setText(badge.count.toString())
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            gravity = Gravity.CENTER
            layoutParams = LayoutParams(
                this@ReactScreenView.dpToPx(size - 3),
                this@ReactScreenView.dpToPx(size - 3)
            ).apply {
                gravity = Gravity.CENTER
            }
            setTextColor(textColor)
            setTypeface(getTypeface(), Typeface.BOLD)
            // Auto-sizing from 1 to 32sp in steps of 1 shrinks the count until it fits the text
            // box.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                1,
                32,
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
        }
        badgeContainer.addView(text)

        return badgeContainer
    }

    /**
     * Wraps one toolbar action in a FrameLayout. An icon wins over a title, and with neither the
     * container holds only the optional badge. Both kinds of button call the callback with
     * buttonId when clicked.
     */
    private fun createButtonView(
        function: (Int) -> Unit,
        buttonId: Int,
        icon: Drawable?,
        title: String?,
        tintColor: Int,
        enabled: Boolean,
        badge: Badge?
    ): View {
        val container = FrameLayout(context)
        container.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        if (icon != null) {
            val imageButton = AppCompatImageButton(
                context,
                null,
                R.attr.toolbarNavigationButtonStyle
            )
            imageButton.setImageDrawable(icon)
            imageButton.setOnClickListener { function(buttonId) }
            // The icon is tinted with the top bar tint colour here, whatever the button's render
            // mode.
            ImageViewCompat.setImageTintList(
                imageButton, ColorStateList.valueOf(tintColor)
            )
            imageButton.isEnabled = enabled
            container.addView(imageButton)
        } else if (title != null) {
            val button = AppCompatButton(
                context, null, R.attr.actionButtonStyle
            )
            button.setOnClickListener {
                function(buttonId)
            }
            button.text = title
            button.isAllCaps = true
            button.setTypeface(button.getTypeface(), Typeface.BOLD)
            button.isEnabled = enabled

            container.addView(button)
        }

        if (badge != null) {
            val badgeView = createBadgeView(badge)
            val badgeParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.END
                marginEnd = BADGE_END_PADDING_DP
                // Text buttons get a top margin as well, so the badge does not sit on the button's
                // top edge.
                topMargin = if (icon != null) 0 else BADGE_END_PADDING_DP
            }
            badgeView.layoutParams = badgeParams
            container.addView(badgeView)
        }

        return container
    }

    /**
     * Converts a TopBarButton for the main overload: a non-empty image uri becomes a drawable
     * through resourceMapper, and an empty title becomes null.
     */
    private fun addButtonToToolbar(
        toolbar: Toolbar,
        function: (Int) -> Unit,
        buttonId: Int,
        tintColor: Int,
        topBarButton: TopBarButton
    ) {
        val icon = if (topBarButton.image.uri.isNotEmpty()) {
            this.resourceMapper.drawable(context, topBarButton.image.uri)
        } else {
            null
        }
        val title = if (topBarButton.title.isNotEmpty()) topBarButton.title else null

        addButtonToToolbar(
            toolbar,
            function,
            buttonId,
            topBarButton.testId,
            topBarButton.enabled,
            tintColor,
            title,
            icon,
            topBarButton.badge,
            topBarButton.imageRenderMode
        )
    }

    private fun addButtonToToolbar(
        toolbar: Toolbar,
        function: (Int) -> Unit,
        buttonId: Int,
        testId: String,
        enabled: Boolean,
        tintColor: Int,
        title: String?,
        icon: Drawable?,
        badge: Badge?,
        imageRenderMode: TopBarButton.ImageRenderMode,
    ) {
        // The item is added before the check, so when the check throws, an empty item stays in the
        // menu and the rest of the redraw is skipped; onEvent turns the exception into a
        // rejection.
        val item = toolbar.menu.add(Menu.NONE, buttonId, Menu.NONE, "")
        if (icon == null && (title == null || title.isEmpty())) {
            throw RuntimeException("topBar button must have a title or image!")
        }
        val view = createButtonView(function, buttonId, icon, title, tintColor, enabled, badge)
        // A non-blank testId becomes the content description of both the view and the menu item.
        if (testId.isNotBlank()) {
            view.contentDescription = testId
            MenuItemCompat.setContentDescription(item, testId)
        }
        // Shown as an action, the item is drawn in the toolbar through its custom action view and
        // never moves to the overflow menu.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        item.actionView = view
        item.setEnabled(enabled)

        // Original mode keeps the image colours by skipping the menu item tint.
        if (imageRenderMode != TopBarButton.ImageRenderMode.Original) {
            item.tint(tintColor)
        }
    }

    /**
     * A fixed 24dp in pixels, not the height the system reports.
     */
    private fun getStatusBarHeight() = dpToPx(STATUS_BAR_HEIGHT_DP).toInt()

    private val defaults: IStyles
        get() {
            // Requires the application to be a NavigationApplication; its styles fill in colours
            // the screen leaves null.
            return (context.applicationContext as NavigationApplication).styles
        }

    /**
     * Sends eventName to JS with screenId, containerId and, when given, buttonId. With no current
     * screen it sends nothing.
     */
    private fun sendButtonPress(eventName: String, buttonId: String? = null) {
        val screen = this.screen ?: return
        val context = WritableNativeMap()
        context.putString("screenId", this.screenId)
        context.putString("containerId", screen.containerId)

        if (buttonId != null) {
            context.putString(OPTION_BUTTON_ID, buttonId)
        }

        Log.d("NavigationEvent", "event='" + eventName + "' context=" + context)
        sendNavigationBridgeEvent(eventName, context)
    }

    override fun mount(instanceManager: ReactInstanceManager, screen: Screen?) {
        // Registering before the mount means UpdateScreenEvent deliveries can reach onEvent from
        // here on, until unmount() unregisters.
        navigationEventBus.register(this)

        component.mount(instanceManager, screen)
        if (screen != null) {
            // The first draw does not animate colours.
            this.layoutAndRedraw(screen, false)
        }
    }

    override fun unmount() {
        navigationEventBus.unregister(this)

        // Dropping the back listener means a press arriving after unmount cannot call back into
        // its owner.
        toolbarBackListener = null
        component.unmount()
    }

    @Subscribe
    fun onEvent(event: UpdateScreenEvent) {
        val screen = this.screen ?: return
        // Bail if this is not the right screen
        if (event.options.screen.screenId != this.screenId) return

        if (event.options.screen.componentName != this.componentName) {
            event.reject("componentName ${event.options.screen.componentName}" +
                    " does not match ${this.componentName}!")
            return
        }

        event.options.screen.flags.or(screen.flags)

        // Colors animate here, unlike on mount and reveal. A button the redraw refuses rejects.
        try {
            // On success this redraw also makes the event's screen the current one.
            this.layoutAndRedraw(event.options.screen, true)
        } catch (e: RuntimeException) {
            event.reject(e.message ?: "")
            return
        }
        // Resolves with the new screen serialized to a Bundle.
        event.resolve(event.options.screen.toBundle())
    }

    override fun reveal() {
        component.reveal()
        // Revealing the component sends the appear event first; the redraw then reapplies the
        // current screen without animation and, because obscure() reset the flags, re-sends the
        // button-appear events.
        this.layoutAndRedraw(this.screen, animateColors = false)
    }

    override fun obscure() {
        component.obscure()
        // Re-arms the one-time appear events for the next reveal.
        sentCloseButtonAppearedEvent = false
        sentBackButtonAppearedEvent = false
    }

    override val screenId: String
        get() = component.screenId

    override val containerId: String
        get() = component.containerId

    override val view: View
        get() = this

    override val obscured: Boolean
        get() = component.obscured

    override fun serialize(): Bundle {
        return component.serialize()
    }

    companion object {
        private const val BADGE_END_PADDING_DP = 16
        const val TOOLBAR_HEIGHT_DP: Float = 56f
        const val STATUS_BAR_HEIGHT_DP: Float = 24f

        private const val OPTION_BUTTON_ID = "buttonId"

        // IDs starts from 1 as 0 is reserved for the leftButton
        private const val RIGHT_BUTTON_ID_START = 1
        private const val LEFT_BUTTON_ID = 0
        /**
         * -1 lies outside the left id 0 and the right ids from 1 up, so the close button cannot
         * collide with them.
         */
        private const val SYNTHESIZED_CLOSE_BUTTON_ID = -1

        private const val SHADOW_ELEVATION_DP = 4f
        private const val PROGRESS_BAR_MARGIN_DP = 1.5f
        private const val PROGRESS_BAR_HEIGHT_DP = 3f
        /**
         * Raw elevation value, set without dp conversion.
         */
        private const val PROGRESS_BAR_ELEVATION = 100f
    }
}
