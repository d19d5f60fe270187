/*
 * Groups small top-level Android helpers for lifecycle-aware observation, the soft keyboard,
 * display metrics, text watching, view animation, Glide image loading, toasts, dialogs, date text,
 * RecyclerView scrolling, popup menus and map type checks. The helpers keep no state of their own
 * and share only named constants. Several have @JvmName twins that take the receiver as their
 * first argument. getDate writes dates in DEFAULT_DATE_FORMAT_PATTERN and updateDoB reads that
 * same pattern back, so the two round-trip a date-of-birth string through a DatePicker.
 */
package com.briverix.theglorioussons.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.MenuRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.GlideApp
import com.briverix.theglorioussons.R
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.target.ViewTarget
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.storage.FirebaseStorage

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.abs
import kotlin.math.log
import kotlin.math.pow
import kotlin.reflect.KClass

/**
 * Wraps action in an Observer that drops null emissions, so action never gets null even when T is
 * nullable; the observer lives as long as lifecycleOwner allows.
 */
fun <T> LiveData<T>.observeNonNull(lifecycleOwner: LifecycleOwner, action: (t: T) -> Unit) {
    observe(lifecycleOwner, Observer {
        if (it != null) {
            action(it)
        }
    })
}

// Function forms of some extensions, for callers that pass the receiver as first argument; the
// JVM names differ from the extensions', whose static signatures they would otherwise repeat.
@JvmName("observeNonNullOf")
fun <T> observeNonNull(liveData: LiveData<T>, lifecycleOwner: LifecycleOwner, action: (t: T) -> Unit) = liveData.observeNonNull(lifecycleOwner, action)

/**
 * Hides the keyboard for the window of the focused view with no flags; when nothing has focus, the
 * token passed is null.
 */
fun AppCompatActivity.hideKeyboard() =
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
        currentFocus?.windowToken,
        0
    )

@JvmName("hideKeyboardOf")
fun hideKeyboard(activity: AppCompatActivity) = activity.hideKeyboard()

/**
 * Returns the default display's width in pixels, read into a fresh DisplayMetrics on every call.
 */
fun AppCompatActivity.getScreenWidth(): Int {
    val displayMetrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(displayMetrics)
    return displayMetrics.widthPixels
}

@JvmName("getScreenWidthOf")
fun getScreenWidth(activity: AppCompatActivity) = activity.getScreenWidth()

/**
 * Only beforeTextChanged is forwarded. Each call adds another watcher, so calling it twice runs
 * callbacks twice per edit.
 */
fun TextInputEditText.addOnBeforeTextChange(callback: (charSequence: CharSequence?, start: Int, count: Int, after: Int) -> Unit) =
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            callback.invoke(s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    })

@JvmName("addOnBeforeTextChangeOf")
fun addOnBeforeTextChange(editText: TextInputEditText, callback: (charSequence: CharSequence?, start: Int, count: Int, after: Int) -> Unit) =
    editText.addOnBeforeTextChange(callback)

/**
 * Slides this group vertically by animating translationY. The default endValue is the parent's
 * height, which pushes the group down by that much. The group must have a View parent, because the
 * default value and the end handler both cast parent to View.
 */
fun ViewGroup.animateTranslationY(
    needToHideParent: Boolean = false,
    endValue: Float = (parent as View).height.toFloat(),
    onAnimationStart: () -> Unit = {},
    onAnimationEnd: () -> Unit = {}
) {
    animate()
        .translationY(endValue)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator?) {
                onAnimationStart.invoke()
            }

            override fun onAnimationEnd(animation: Animator?) {
                // Pins translationY to endValue once the animation ends.
                translationY = endValue
                // The parent is hidden only when the group ended exactly at the parent's height,
                // e.g. parent 800px and endValue 800f hides it; endValue 0f leaves it visible.
                if (needToHideParent && endValue == (parent as View).height.toFloat())
                    (parent as View).visibility = View.INVISIBLE
                onAnimationEnd.invoke()
            }
        })
        .setDuration(DEFAULT_TRANSLATE_ANIMATION_DURATION)
        .start()
}

fun ImageView.loadImage(
    context: Context,
    reference: String,
    placeholder: Drawable?,
    isFirebaseReference: Boolean = true,
    isCircleCrop: Boolean = false,
    onImageReady: (drawable: Bitmap) -> Unit = {}
): ViewTarget<ImageView, Bitmap> = GlideApp.with(context)
    .asBitmap()
    .apply {
        // The flag picks the model: a Firebase Storage reference built from the path, or the raw
        // string. The circle crop is requested only when isCircleCrop is set.
        val loaded = if (isFirebaseReference) load(FirebaseStorage.getInstance().getReference(reference))
        else load(reference)
        if (isCircleCrop) loaded.apply(RequestOptions.circleCropTransform())
    }
    .placeholder(placeholder)
    .listener(object : RequestListener<Bitmap> {
        // Returning false leaves failure handling to Glide, so the placeholder or error handling
        // on the target still applies.
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Bitmap>?,
            isFirstResource: Boolean
        ) = false

        override fun onResourceReady(
            resource: Bitmap?,
            model: Any?,
            target: Target<Bitmap>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            // onImageReady runs before Glide sets the bitmap into the view, because returning
            // false lets the target receive it afterwards.
            if (resource != null) onImageReady.invoke(resource)
            return false
        }
    })
    .into(this)

fun Context.toast(message: String, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, length).show()
}

@JvmName("toastOf")
fun toast(context: Context, message: String, length: Int = Toast.LENGTH_SHORT) = context.toast(message, length)

fun Context.convertDpToPixel(dp: Float): Float {
    // Scales by densityDpi / 160, done in floats, e.g. at 420 dpi 16dp gives 16 * 2.625 = 42px.
    return dp * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

@JvmName("convertDpToPixelOf")
fun convertDpToPixel(context: Context, dp: Float) = context.convertDpToPixel(dp)

fun Context.showSimpleDialog(
    title: String,
    message: String,
    positiveButtonText: String,
    onPositiveButtonClicked: () -> Unit,
    onNegativeButtonClicked: () -> Unit = {}
) {
    // Shows a custom dialog from layout_simple_dialog. setCancelable(false) means only the two
    // buttons close it, and each button runs its callback before dismissing.
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.layout_simple_dialog)
    dialog.setCancelable(false)
    dialog.findViewById<TextView>(R.id.simpleDialogTitle).text = title
    dialog.findViewById<TextView>(R.id.simpleDialogMessage).text = message
    dialog.findViewById<TextView>(R.id.simpleDialogCancelButton).setOnClickListener {
        onNegativeButtonClicked.invoke()
        dialog.dismiss()
    }
    dialog.findViewById<TextView>(R.id.simpleDialogDoneButton).apply {
        text = positiveButtonText
        setOnClickListener {
            onPositiveButtonClicked.invoke()
            dialog.dismiss()
        }
    }
    // Copies the window's current attributes, then makes the dialog full width and as tall as its
    // content. The copy is applied to the window once the dialog is shown.
    val layoutParams = WindowManager.LayoutParams()
    layoutParams.copyFrom(dialog.window?.attributes)
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
    dialog.show()
    dialog.window?.attributes = layoutParams
}

/**
 * Reads a timestamp such as 2021-03-05T14:30:00.000Z and rewrites it in pattern, giving 05.03.2021
 * by default. The quoted 'Z' is a literal letter, so the time is read in the default time zone.
 * Null input returns null, and unparsable text returns an empty string.
 */
fun String?.getFormattedDate(pattern: String = "dd.MM.yyyy"): String? {
    if (this != null) {
        return try {
            val format = SimpleDateFormat(pattern, Locale.getDefault())
            SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.getDefault()
            ).parse(this)?.let { format.format(it) }
        } catch (e: ParseException) {
            ""
        }
    } else
        return null
}

@JvmName("getFormattedDateOf")
fun getFormattedDate(date: String?, pattern: String = "dd.MM.yyyy") = date.getFormattedDate(pattern)

/**
 * Returns true only for text that fits in an Int, so "12" passes while null, "1.5" and
 * "3000000000" fail.
 */
fun String?.isInteger(): Boolean = if (this != null) this.toIntOrNull() != null else false

/**
 * A blank string such as " " still counts as not empty.
 */
fun String?.isNotNullNorEmpty() = this != null && this.isNotEmpty()

@JvmName("isNotNullNorEmptyOf")
fun isNotNullNorEmpty(value: String?) = value.isNotNullNorEmpty()

fun getFileExtension(uri: Uri?, context: Context?): String? {
    if (uri != null) {
        val mimeTypeMap = MimeTypeMap.getSingleton()
        // Maps the content resolver's MIME type to an extension, e.g. image/jpeg to jpg. A null
        // context passes a null MIME type.
        return mimeTypeMap.getExtensionFromMimeType(context?.contentResolver?.getType(uri))
    }
    return null
}

/**
 * Parses dateOfBirth with DEFAULT_DATE_FORMAT_PATTERN and moves the picker to that day. It returns
 * the filled Calendar on success and null when no date was given. Calendar.MONTH is zero-based, as
 * DatePicker expects.
 */
fun updateDoB(datePicker: DatePicker, dateOfBirth: String?): Any? {
    if (dateOfBirth != null) {
        return try {
            val dob = SimpleDateFormat(DEFAULT_DATE_FORMAT_PATTERN, Locale.CANADA).parse(dateOfBirth)
            if (dob != null) {
                val calendar = Calendar.getInstance()
                calendar.time = dob
                datePicker.updateDate(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
                )
                calendar
            } else null
        } catch (e: ParseException) {
            // A parse error is logged under the DatePicker class name as its tag.
            Log.e(
                DatePicker::class.java.simpleName,
                "updateDoB(): ${e.message ?: e.localizedMessage ?: e.toString() ?: ""}"
            )
        }
    } else
        return null
}

fun getDate(datePicker: DatePicker): String = with(datePicker) {
    val calendar = Calendar.getInstance()
    // Only the date fields are set, so the calendar keeps the current time of day.
    calendar.set(year, month, dayOfMonth)
    // Calendar months are zero-based like DatePicker's. The output is DEFAULT_DATE_FORMAT_PATTERN,
    // which updateDoB reads, e.g. 05.03.1990.
    SimpleDateFormat(DEFAULT_DATE_FORMAT_PATTERN, Locale.CANADA).format(calendar.time)
}

/**
 * Formats a non-null date with pattern and returns null for a null receiver. The default pattern
 * is the layout that String?.getFormattedDate parses.
 */
public fun Date?.getFormattedDate(pattern: String = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") = this?.let {
    try {
        SimpleDateFormat(pattern, Locale.getDefault()).format(this)
    } catch (e: ParseException) {
        ""
    }
}

fun Date.getFormattedTimeAndDate(): String = try {
    val c = Calendar.getInstance()
    val time = c.timeInMillis
    var neededFormat: SimpleDateFormat

    // Dates more than ONE_DAY_MS older than now show the full date and time, while newer or future
    // dates show only the time.
    neededFormat = if (time - this.time > ONE_DAY_MS)
        SimpleDateFormat("dd MMMM yyyy, HH:mm a", Locale.getDefault())
    else
        SimpleDateFormat("HH:mm a", Locale.getDefault())

    neededFormat.format(this)
} catch (e: ParseException) {
    ""
}

/**
 * Jumps near the target without animation, then smooth-scrolls the rest, so long distances take
 * about as long as short ones. The list's layout manager must be a LinearLayoutManager, and the
 * math assumes minJumpPosition lies between 0 and 40.
 */
inline fun RecyclerView.jumpThenSmoothScroll(
    smoothScroller: LinearSmoothScroller,
    position: Int,
    delay: Long = 0L,
    minJumpPosition: Float = 16f,
    noinline doAfterScrolled: (() -> Unit)? = null,
) {
    smoothScroller.targetPosition = position
    val layoutManager = this.layoutManager as LinearLayoutManager
    // Starts the smooth scroll after the given delay
    val scrollToPosition: () -> Unit = {
        postDelayed({
            layoutManager.startSmoothScroll(smoothScroller)
            // doAfterScrolled runs as soon as the smooth scroll starts, not when it finishes.
            doAfterScrolled?.invoke()
        }, delay)
    }
    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
    val diff = abs(position - firstVisibleItem).toFloat()
    // Short distances, up to minJumpPosition items, skip the jump and scroll smoothly.
    if (diff > minJumpPosition) {
        // The base is chosen so that log_base(minJumpPosition) is about minJumpPosition and
        // log_base(1000) is about 40. With the default 16 the base is about 1.188, and the
        // correction is about 0.09.
        val exponentBase = (1000 / minJumpPosition).pow(1f / (40 - minJumpPosition))
        val additionalJumpPosition = log(minJumpPosition, exponentBase) - minJumpPosition
        val multiplier = if (position < firstVisibleItem) 1 else -1
        // The jump stops log_base(diff) items short of the target, on the side the list is coming
        // from. For example, with first visible 0 and position 100 it lands on 74 and
        // smooth-scrolls the last 26 items.
        val jumpPosition = position + multiplier * (log(diff, exponentBase) - additionalJumpPosition).toInt()
        layoutManager.scrollToPositionWithOffset(jumpPosition, 0)
        Log.d("SCROLL_SPEED", "position == $position; jumpPosition = $jumpPosition; diff between positions == ${position - jumpPosition}")
        scrollToPosition.invoke()
    } else {
        scrollToPosition.invoke()
    }
}

inline fun View.showPopupMenu(
    context: Context,
    @MenuRes menuResId: Int,
    onMenuItemClickListener: PopupMenu.OnMenuItemClickListener
) {
    // Builds a new popup anchored to this view on each call, inflates the menu, wires the listener
    // and shows it at once.
    PopupMenu(context, this).run {
        menuInflater.inflate(menuResId, menu)
        setOnMenuItemClickListener(onMenuItemClickListener)
        show()
    }
}

/**
 * Checks that each named key holds a value whose runtime class equals the expected KClass. For
 * example, {"age": 5} passes with Int::class but fails if the value is 5L.
 */
fun <T : Any> Map<String, Any?>.checkIfFieldsExist(fields: Map<String, KClass<T>>, canBeNull: Boolean = false): Boolean {
    fields.forEach {
        val value = this[it.key]
        // return@forEach skips only the current entry and moves on to the next field.
        if (canBeNull && value == null) return@forEach
        // The class must match exactly, so a subclass of the expected type counts as a mismatch.
        // An empty fields map yields true. With canBeNull a missing or null value passes.
        if (value == null || it.value != value::class) return false
    }
    return true
}

@JvmName("checkIfFieldsExistIn")
fun <T : Any> checkIfFieldsExist(map: Map<String, Any?>, fields: Map<String, KClass<T>>, canBeNull: Boolean = false) =
    map.checkIfFieldsExist(fields, canBeNull)
