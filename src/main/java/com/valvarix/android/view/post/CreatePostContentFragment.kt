/*
 * Builds the screen for writing a post's description, attaching and reordering photos and setting
 * a location, backed by a CreateEventViewModel scoped to the host activity. onCreate fetches the
 * shared view models, onViewCreated subscribes observers and then wires the views. LiveData
 * changes flow into the description field, the horizontal photo list, the location label and the
 * create button. User actions go the other way: text edits, adapter reorders and deletions, and
 * picker results write into the view model, whose LiveData then redraws the screen. Tapping a
 * photo feeds a second activity-scoped view model and opens an image dialog.
 */
package com.valvarix.android.view.post

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.NinePatchDrawable
import android.location.Geocoder
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.model.post.Coord
import com.valvarix.android.model.post.CreatePostImageModel
import com.valvarix.android.model.post.Location
import com.valvarix.android.model.post.Media
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.util.LocationUtils
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.view.map.LocationPickerActivity
import com.valvarix.android.view.post.adapter.ImageRecylerAdapter
import com.valvarix.android.view.widget.dialog.ImageDialogFragment
import com.valvarix.android.view.widget.dialog.ImageViewModel
import com.valvarix.android.viewmodel.event.CreateEventViewModel

import java.util.Locale

class CreatePostContentFragment : BaseFragment() {

    /**
     * Setters are private to this class; NUM_OF_IMAGES is the picker limit used in
     * choosePhotoFromGallery when the view model has no image count yet.
     */
    companion object {
        var MAX_OF_POST_DESCRIPTION = Int.MAX_VALUE
            private set
        var NUM_OF_IMAGES = 8
            private set
        var NUM_OF_IMAGES_VIP = 8
            private set
    }

    private lateinit var wrappedAdapter: RecyclerView.Adapter<*>
    private lateinit var imageAdapter: ImageRecylerAdapter

    private lateinit var geocoder: Geocoder

    /**
     * These initial instances are replaced in onCreate by the activity-scoped ones, so every later
     * observer and listener works on state shared with any other fragment of the same activity.
     */
    private var createEventViewModel: CreateEventViewModel = CreateEventViewModel()
    private var imageViewModel: ImageViewModel = ImageViewModel()
    private var dragDropManager: RecyclerViewDragDropManager = RecyclerViewDragDropManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createEventViewModel =
            ViewModelProviders.of(requireActivity()).get(CreateEventViewModel::class.java)
        imageViewModel =
            ViewModelProviders.of(requireActivity()).get(ImageViewModel::class.java)
        // Uses the UK locale; onActivityResult uses it to turn picked coordinates into the label
        // shown on the location button.
        geocoder = Geocoder(context, Locale.UK)
        // Titles the activity with the selected category's name; with no category selected the
        // title is set to null.
        activity?.title = createEventViewModel.selectedCategory.value?.name?.name
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_create_post_content, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Subscribing before initUI works even though the images observer uses imageAdapter,
        // because initImageRecyclerView creates the adapter before any value is delivered.
        subscribeMainUI(createEventViewModel)
        initUI()
    }


    private fun subscribeMainUI(createEventViewModel: CreateEventViewModel) {
        // Registered against the view's lifecycle in onViewCreated, so a recreated view gets the
        // current values again. LiveData delivers only once the fragment is started, which comes
        // after onViewCreated, so requireView() has a view to return here.
        createEventViewModel.postModel.observe(viewLifecycleOwner, object : Observer<PostModel> {
            // Runs when a post is being edited: the description box grows to its maximum height
            // and the text is loaded with the cursor at its end (info "Hello" puts it at 5, null
            // info at 0). The keyboard is then shown and the button is relabelled for editing.
            override fun onChanged(postModel: PostModel?) {
                requireView().findViewById<NestedScrollView>(R.id.post_description_container).apply {
                    layoutParams.height = resources.getDimensionPixelOffset(R.dimen.post_info_edittext_height_max)
                }
                requireView().findViewById<AppCompatEditText>(R.id.post_description).setText(postModel?.info)
                requireView().findViewById<AppCompatEditText>(R.id.post_description).requestFocus()
                requireView().findViewById<AppCompatEditText>(R.id.post_description).setSelection(postModel?.info?.length ?: 0)
                val imm: InputMethodManager =
                    context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(
                    requireView().findViewById<AppCompatEditText>(R.id.post_description),
                    InputMethodManager.SHOW_IMPLICIT
                )
                requireView().findViewById<AppCompatButton>(R.id.post_create_btn).setText(getString(R.string.edit_post))
            }

        })

        createEventViewModel.images.observe(viewLifecycleOwner, object : Observer<List<CreatePostImageModel>> {

            override fun onChanged(images: List<CreatePostImageModel>?) {
                // A null list is ignored, leaving the adapter as it was.
                images?.let {
                    // The count is refreshed before the adapter sees the list.
                    // choosePhotoFromGallery reads numberOfImages as the picker limit.
                    createEventViewModel.updateNumberOfImages()
                    imageAdapterObserver(images)
                }
            }

        })

        createEventViewModel.locationName.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(locationName: String?) {
                // Null and empty names both fall back to the empty_location text.
                if (locationName.isNullOrEmpty()) {
                    requireView().findViewById<AppCompatTextView>(R.id.post_location_btn).text =
                        getString(R.string.empty_location)
                } else {
                    requireView().findViewById<AppCompatTextView>(R.id.post_location_btn).text =
                        locationName
                }
            }
        })

        createEventViewModel.isActionButtonEnabled.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(isEnabled: Boolean?) {
                // Compared against true and false separately, so a null value leaves the button's
                // enabled state untouched.
                if (isEnabled == true) {
                    requireView().findViewById<AppCompatButton>(R.id.post_create_btn).setEnabled(
                        true
                    )
                } else if (isEnabled == false) {
                    requireView().findViewById<AppCompatButton>(R.id.post_create_btn).setEnabled(
                        false
                    )
                }
            }
        })
    }

    private fun initUI() {
        requireView().findViewById<AppCompatEditText>(R.id.post_description).addTextChangedListener(
            object : TextWatcher {
                // Validation runs after every edit with the full current text, converted to a
                // String by the template.
                override fun afterTextChanged(p0: Editable?) {
                    createEventViewModel.validateDescription("${p0}")
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })

        requireView().findViewById<AppCompatEditText>(R.id.post_description).apply {
            // Lets the text scroll within the field itself.
            movementMethod = ScrollingMovementMethod()
        }

        requireView().findViewById<AppCompatEditText>(R.id.post_description)
            .setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    // Only losing focus matters here; the keyboard is hidden using the field's
                    // window token.
                    if (!hasFocus) {
                        val imm: InputMethodManager = context?.getSystemService(
                            Activity.INPUT_METHOD_SERVICE
                        ) as InputMethodManager
                        imm.hideSoftInputFromWindow(
                            requireView().findViewById<AppCompatEditText>(R.id.post_description).windowToken,
                            0
                        )
                    }
                }
            })

        // Focuses the description and asks for the keyboard as soon as the screen opens;
        // SHOW_IMPLICIT marks the request as not coming from an explicit user action.
        requireView().findViewById<AppCompatEditText>(R.id.post_description).requestFocus()
        val imm: InputMethodManager =
            context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(
            requireView().findViewById<AppCompatEditText>(R.id.post_description),
            InputMethodManager.SHOW_IMPLICIT
        )

        requireView().findViewById<AppCompatImageView>(R.id.post_add_photo_btn)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    choosePhotoFromGallery()
                }
            })
        requireView().findViewById<AppCompatTextView>(R.id.post_location_btn)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openLocationPicker()
                }
            })

        requireView().findViewById<AppCompatButton>(R.id.post_create_btn)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Without a context the tap does nothing; otherwise the view model gets the
                    // content resolver and the target image width and height from resources.
                    context?.contentResolver?.let { contentResolver ->
                        createEventViewModel.createEventAction(
                            contentResolver,
                            resources.getInteger(R.integer.post_image_width),
                            resources.getInteger(R.integer.post_image_height)
                        )
                    }
                }

            })

        initImageRecyclerView()
    }


    private fun initImageRecyclerView() {

        context?.let {
            // Photos are laid out in a single horizontal row, left to right.
            val layoutManager: LinearLayoutManager = LinearLayoutManager(
                it, LinearLayoutManager.HORIZONTAL, false
            )
            requireView().findViewById<RecyclerView>(R.id.post_photo_rv).layoutManager = layoutManager

            // The shadow cast requires material_shadow_z3 to be a nine-patch, or it throws. A drag
            // starts only after a 750 ms long press, never from a plain move.
            // A fresh manager for each view; the previous one was released in onDestroyView.
            dragDropManager = RecyclerViewDragDropManager()
            dragDropManager.apply {
                setDraggingItemShadowDrawable(
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.material_shadow_z3
                    ) as NinePatchDrawable
                )
                setInitiateOnLongPress(true)
                setInitiateOnMove(false)
                setLongPressTimeout(750)
                // Once a drag starts, the lifted item animates over 250 ms to 80% opacity, 1.2
                // times its size and a 5 degree tilt.
                setDragStartItemAnimationDuration(250)
                setDraggingItemAlpha(0.8f)
                setDraggingItemScale(1.2f)
                setDraggingItemRotation(5.0f)
            }


            imageAdapter = ImageRecylerAdapter(it)
            imageAdapter.setClickListener(object : ImageRecylerAdapter.ItemClickListener {
                // Receives the reordered list after a drag; writing it to the LiveData reruns the
                // images observer, which refreshes the count and hands the adapter a copy.
                override fun onUpdateOriginalData(imageList: List<CreatePostImageModel>) {
                    createEventViewModel.images.value = imageList
                }

                override fun onItemDeleteClick(position: Int) {
                    // Removes the entry from the list the LiveData already holds, then reassigns
                    // it so observers run; position must be within the list. With three images,
                    // deleting position 1 leaves two and the image count is refreshed.
                    val newImageList: MutableList<CreatePostImageModel>? =
                        createEventViewModel.images.value as MutableList<CreatePostImageModel>?
                    newImageList?.removeAt(position)
                    createEventViewModel.images.value = newImageList
                }

                override fun onItemClick(
                    view: View,
                    position: Int
                ) {
                    // Each image becomes a Media with 0 and its path or URL, in list order, so the
                    // tapped position indexes the same item.
                    val medias: List<Media>? =
                        createEventViewModel.images.value?.map { Media(0, it.imageUrlOrPath) }
                    // postValue hands both values to the main thread later, so observers see them
                    // after this callback returns rather than at once.
                    imageViewModel.selectedPosition.postValue(position)
                    imageViewModel.selectedMedias.postValue(medias)
                    openImageDialog(true)
                }
            })

            // drag & drop manager
            wrappedAdapter = dragDropManager.createWrappedAdapter(imageAdapter)
            // The RecyclerView gets the wrapper, not imageAdapter, so drag handling sits between
            // the list and the adapter; this wrapper is what onDestroyView releases.
            requireView().findViewById<RecyclerView>(R.id.post_photo_rv).setAdapter(wrappedAdapter)
            dragDropManager.attachRecyclerView(requireView().findViewById<RecyclerView>(R.id.post_photo_rv))
        }
    }

    private fun imageAdapterObserver(images: List<CreatePostImageModel>) {
        // toMutableList always builds a new list, so changes the adapter makes to its list do not
        // alter the one held by the view model until reported through onUpdateOriginalData.
        imageAdapter.setData(images.toMutableList())
    }

    private fun openLocationPicker() {
        val intent: Intent = Intent(context, LocationPickerActivity::class.java)
        // Current coordinates are passed only when a location is set; otherwise the picker starts
        // without them. The answer arrives in onActivityResult under
        // REQUEST_CODE_LOCATION_PICKER_VIEW.
        createEventViewModel.location.value?.apply {
            intent.putExtra(
                LocationPickerActivity.PARAM_LOCATION_LAT,
                this.locationLat
            )
            intent.putExtra(
                LocationPickerActivity.PARAM_LOCATION_LON,
                this.locationLon
            )
        }
        startActivityForResult(intent, Constants.REQUEST_CODE_LOCATION_PICKER_VIEW)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The whole list returned by the picker goes to updateAllLocalImage.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val images = ImagePicker.getImages(data) as ArrayList<Image>
            createEventViewModel.updateAllLocalImage(images)
        } else if (requestCode == Constants.REQUEST_CODE_LOCATION_PICKER_VIEW && resultCode == Activity.RESULT_OK) {
            // A delete flag clears both the location and its name, which the locationName observer
            // shows as the empty_location text.
            if (data?.getBooleanExtra(LocationPickerActivity.PARAM_LOCATION_Delete, false) == true) {
                createEventViewModel.location.value = null
                createEventViewModel.locationName.value = null
            } else {
                // Missing extras default to 0.0 and an empty name; for example lat 51.5 and lon
                // -0.12 become Location(name, Coord(51.5, -0.12)), while the button label comes
                // from the geocoder rather than the returned name.
                val lat: Double =
                    data?.getDoubleExtra(LocationPickerActivity.PARAM_LOCATION_LAT, 0.0) ?: 0.0
                val lon: Double =
                    data?.getDoubleExtra(LocationPickerActivity.PARAM_LOCATION_LON, 0.0) ?: 0.0
                val name: String =
                    data?.getStringExtra(LocationPickerActivity.PARAM_LOCATION_NAME) ?: ""
                createEventViewModel.location.value = Location(name, Coord(lat, lon))
                createEventViewModel.locationName.value = LocationUtils.
                getAddressName(geocoder, lat, lon)
            }
        }
        // super runs for every result, whether handled here or not.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun choosePhotoFromGallery() {
        // The limit is the view model's numberOfImages, or 8 from NUM_OF_IMAGES when that is
        // unset.
        ImagePicker.create(this)
            .toolbarImageTitle(getString(R.string.image_picker_title))
            .toolbarArrowColor(Color.WHITE)
            .multi()
            .limit(
                createEventViewModel.numberOfImages.value
                    ?: NUM_OF_IMAGES
            )
            .showCamera(true)
            .also {
                // When an images list exists, the currently chosen local images are passed to the
                // picker as origin.
                if (createEventViewModel.images.value != null) {
                    it.origin(createEventViewModel.getAllLocalImage() as java.util.ArrayList<Image>?)
                }
            }.start()
    }

    private fun openImageDialog(isLocal: Boolean) {
        activity?.apply {
            val ft: FragmentTransaction = this.supportFragmentManager.beginTransaction()
            val imageFragment = ImageDialogFragment.newInstance(isLocal)
            // Added with no container view under ImageDialogFragment.TAG on the activity's
            // manager; commitAllowingStateLoss lets this run even after state is saved, where
            // commit would throw, but the transaction can then be lost on restore.
            ft.add(imageFragment, ImageDialogFragment.TAG)
            ft.commitAllowingStateLoss()
        }
    }

    override fun onPause() {
        // Ends any drag in progress before the fragment pauses.
        dragDropManager.cancelDrag()
        super.onPause()
    }

    override fun onDestroyView() {
        // Releases the manager and then the wrapper chain before the view goes away; both must
        // already have been set up by initImageRecyclerView.
        dragDropManager.release()
        WrapperAdapterUtils.releaseAll(wrappedAdapter)
        super.onDestroyView()
    }

}
