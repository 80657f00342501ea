/*
 * Lets the user choose a merchant pickup location, then a day, then a time slot, and enter a
 * contact number, then writes these into the shared order and asks for confirmation. An
 * activity-scoped order view model holds the order, the merchant and the confirmation signal for
 * other screens, and a fragment-scoped pick view model holds the pickup choices. onCreate requests
 * the merchant's pickups and registers observers. Those observers build each group of radio
 * buttons from what the pick view model publishes. Each radio selection calls back into the pick
 * view model, which publishes the next options and the flags that show or hide the date and time
 * panels.
 */
package com.valvarix.android.view.merchant

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.textfield.TextInputEditText
import com.valvarix.android.R
import com.valvarix.android.model.merchant.MerchantPickup
import com.valvarix.android.model.merchant.TimeDuration
import com.valvarix.android.util.merchant.MerchantHelper
import com.valvarix.android.util.setVisibility
import com.valvarix.android.util.time.DateUtils
import com.valvarix.android.util.tracking.GATrackerHelper
import com.valvarix.android.util.tracking.TrackingEvents
import com.valvarix.android.util.tracking.TrackingMerchantEvent
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.view.widget.radiogroup.CustomPickupDateRadioButton
import com.valvarix.android.view.widget.radiogroup.CustomRadioButton
import com.valvarix.android.view.widget.radiogroup.CustomRadioGroup
import com.valvarix.android.viewmodel.merchant.MerchantOrderPickViewModel
import com.valvarix.android.viewmodel.merchant.MerchantOrderViewModel

import java.util.Calendar
import java.util.Locale

class MerchantOrderPickFragment : BaseFragment() {

    /**
     * Both fields start as plain instances and are replaced in onCreate by the provider's
     * instances, so no code should read them before onCreate has run.
     */
    private var merchantOrderViewModel: MerchantOrderViewModel = MerchantOrderViewModel()

    private var merchantOrderPickViewModel: MerchantOrderPickViewModel = MerchantOrderPickViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to the activity gives this fragment the same order view model as the activity's
        // other fragments, while the pick view model lives and dies with this fragment.
        merchantOrderViewModel = ViewModelProviders.of(requireActivity()).get(MerchantOrderViewModel::class.java)
        merchantOrderPickViewModel = ViewModelProviders.of(this).get(MerchantOrderPickViewModel::class.java)

        // With no merchant id set yet, no pickups are requested and the location group stays
        // empty.
        merchantOrderViewModel.merchantId.value?.let {
            merchantOrderPickViewModel.getMerchantPickups(it)
        }

        merchantOrderPickViewModel.getHasSavedPhoneNumber()
        // Observers use the fragment as lifecycle owner, and LiveData dispatches only from STARTED
        // onward, which is after onViewCreated, so the requireView calls inside them find the
        // inflated layout.
        subscribeMainUI(merchantOrderViewModel)
        subscribePickViewUI(merchantOrderPickViewModel)
        merchantOrderViewModel.merchant.value?.let { merchant ->
            context?.let {
                GATrackerHelper.LogEvent(
                        it,
                        TrackingMerchantEvent(
                                TrackingEvents.choose_pickup,
                                merchant
                        )
                )
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_merchant_order_pick, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    override fun onResume() {
        super.onResume()
        setToolbarTitle(getString(R.string.merchant_order_pick_title))
    }

    /**
     * When the fragment is hidden and shown again by a transaction, onResume does not run again,
     * so the toolbar title is restored here instead.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) setToolbarTitle(getString(R.string.merchant_order_pick_title))

    }

    /**
     * The discard event is logged on every destroy while a merchant is set, with no check of
     * whether the order went on to confirmation.
     */
    override fun onDestroy() {
        super.onDestroy()
        merchantOrderViewModel.merchant.value?.let { merchant ->
            GATrackerHelper.LogEvent(
                    context!!,
                    TrackingMerchantEvent(
                            TrackingEvents.discard_pickup,
                            merchant
                    )
            )
        }
    }

    private fun initUI() {
        requireView().findViewById<TextInputEditText>(R.id.pick_contactnum)
            .onFocusChangeListener = object : View.OnFocusChangeListener {
            // Losing focus on the phone field closes the soft keyboard for that field's window.
            override fun onFocusChange(p0: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(p0.windowToken, 0)
                }
            }
        }
        // Only afterTextChanged does work, so the pick view model validates the full text after
        // each edit, including text set by code.
        requireView().findViewById<TextInputEditText>(R.id.pick_contactnum).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                merchantOrderPickViewModel.validatePhoneNumber(p0.toString())
            }

            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

            override fun onTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

        })

        // Pressing next stores the save-number choice, then fills in the order, and only then
        // posts the confirmation signal. postValue delivers later on the main thread, so observers
        // see the completed order. With no order model, nothing is written but confirmation is
        // still posted.
        requireView().findViewById<AppCompatButton>(R.id.merchant_pick_next_btn).setOnClickListener {

            val contactNumber =
                requireView().findViewById<TextInputEditText>(R.id.pick_contactnum)?.text.toString()
            merchantOrderPickViewModel.setHasSavedPhoneNumber(
                requireView().findViewById<SwitchCompat>(R.id.pick_save_contactnum).isChecked,
                contactNumber
            )
            merchantOrderViewModel.orderModel.value?.let {
                it.contactNumber = contactNumber

            }
            merchantOrderViewModel.orderModel.value?.let { orderModel ->
                orderModel.pickup = merchantOrderPickViewModel.getOrderPickup()
                // The total is recomputed from the order's products, and null products count as an
                // empty list.
                orderModel.totalPrice = MerchantHelper.getOrderTotalPrice(orderModel.products ?: arrayListOf())
            }
            merchantOrderViewModel.openConfirmation.postValue(true)

        }
        requireView().findViewById<CustomRadioGroup>(R.id.pick_location_info_options)
            .setOnCheckedChangeListener(object : CustomRadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(
                    radioGroup: View,
                    radioButton: View,
                    isChecked: Boolean,
                    checkedId: Int
                ) {
                    radioButton as CustomRadioButton
                    // Location buttons get their list index as id in addPickUpLocationOptions, so
                    // this id is the position of the chosen pickup.
                    merchantOrderPickViewModel.setPickupLocation(radioButton.id)
                }
            })

        requireView().findViewById<CustomRadioGroup>(R.id.pick_date_info_options)
            .setOnCheckedChangeListener(object : CustomRadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(
                    radioGroup: View,
                    radioButton: View,
                    isChecked: Boolean,
                    checkedId: Int
                ) {
                    radioButton as CustomPickupDateRadioButton
                    // Date buttons carry their Calendar in the tag, set in addPickUpDateOptions.
                    merchantOrderPickViewModel.setPickupDay(radioButton.tag as Calendar)
                }
            })

        requireView().findViewById<CustomRadioGroup>(R.id.pick_time_info_options)
            .setOnCheckedChangeListener(object : CustomRadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(
                    radioGroup: View,
                    radioButton: View,
                    isChecked: Boolean,
                    checkedId: Int
                ) {
                    radioButton as CustomRadioButton

                    // Time buttons are also numbered by list index, so the id selects a duration
                    // by position.
                    merchantOrderPickViewModel.setPickupTimeDuration(radioButton.id)
                }
            })
    }

    private fun focusOnButtons(scrollableView: View) {
        // The delay lets newly added options lay out before scrolling. Handler() posts to the
        // thread that calls this method, which is the main thread for observer callbacks. A view
        // destroyed meanwhile is not scrolled.
        Handler().postDelayed({
            view?.findViewById<NestedScrollView>(R.id.pickup_scrollview)?.smoothScrollTo(
                0,
                scrollableView.y.toInt()
            )
        }, 200)
    }


    private fun subscribeMainUI(orderViewModel: MerchantOrderViewModel) {
        orderViewModel.orderModel.observe(this, Observer {
            it?.let {
                // Null products leave the price label with its previous text.
                it.products?.let { products ->
                    requireView().findViewById<AppCompatTextView>(R.id.pick_order_price).text =
                            MerchantHelper.getOrderTotalPriceWithCurrency(products)

                }
            }
        })
    }

    private fun subscribePickViewUI(orderPickViewModel: MerchantOrderPickViewModel) {
        // Any non-null saved number turns the save switch on and fills the field. setText fires
        // the text watcher, so the number is validated right away.
        orderPickViewModel.savedPhoneNumber.observe(this, Observer {
            it?.let {
                requireView().findViewById<SwitchCompat>(R.id.pick_save_contactnum).isChecked = true
                requireView().findViewById<TextInputEditText>(R.id.pick_contactnum).setText(it)


            }
        })

        orderPickViewModel.merchantPickups.observe(this, Observer {
            it?.let { addPickUpLocationOptions(it) }
        })

        orderPickViewModel.merchantPickupLocation.observe(this, Observer {
            it?.let { addPickUpDateOptions(it) }
        })

        orderPickViewModel.merchantPickupTimeDurations.observe(this, Observer {
            it?.let { addPickUpTimeDurationOptions(it) }
        })

        orderPickViewModel.isActionBtnEnabled.observe(this, Observer {
            it?.let {
                requireView().findViewById<AppCompatButton>(R.id.merchant_pick_next_btn).isEnabled =
                        it
            }
        })

        // Picking a location shows the date panel and hides the time options. For example,
        // choosing a location hides the times until the day flag below turns true and shows them
        // again.
        orderPickViewModel.isLocationSelected.observe(this, Observer {
            it?.let {
                setVisibility(requireView().findViewById<LinearLayoutCompat>(R.id.pick_date_info), it)
                setVisibility(requireView().findViewById<CustomRadioGroup>(R.id.pick_time_info_options), !it)
            }
        })

        orderPickViewModel.isDaySelected.observe(this, Observer {
            it?.let {
                setVisibility(requireView().findViewById<CustomRadioGroup>(R.id.pick_time_info_options), it)

            }
        })
    }

    /**
     * Buttons are numbered by position, so the third pickup gets id 2. A missing address shows as
     * empty text. Unlike the day and time builders, this one does not clear the group first, so
     * each emission appends buttons.
     */
    private fun addPickUpLocationOptions(merchantPickups: List<MerchantPickup>) {

        context?.let { context ->
            merchantPickups.forEachIndexed { index, merchantPickup ->
                val pickUpItem = CustomRadioButton(context)
                pickUpItem.findViewById<AppCompatTextView>(R.id.title).text =
                        merchantPickup.location?.address ?: ""
                pickUpItem.findViewById<AppCompatTextView>(R.id.des).text = merchantPickup.info
                pickUpItem.id = index
                requireView().findViewById<CustomRadioGroup>(R.id.pick_location_info_options)
                    .addView(pickUpItem)
            }
        }
    }

    /**
     * Existing day buttons and the checked state are cleared first, so switching location leaves
     * no stale days selected. The computed map is also published to the pick view model's
     * merchantPickupDays before the buttons are built.
     */
    private fun addPickUpDateOptions(location: MerchantPickup) {
        context?.let { context ->
            requireView().findViewById<CustomRadioGroup>(R.id.pick_date_info_options)
                .removeAllViews()
            requireView().findViewById<CustomRadioGroup>(R.id.pick_date_info_options).clearCheck()
            val pickupDatesArray = MerchantHelper.getComingPickupsDays(location)
            merchantOrderPickViewModel.merchantPickupDays.value = pickupDatesArray
            // The keys are Calendar instances, which compare by time, so the sorted map lists days
            // in ascending order.
            pickupDatesArray.toSortedMap().toList().forEach { dateTime ->

                val pickUpDateItem = CustomPickupDateRadioButton(context)
                pickUpDateItem.findViewById<AppCompatTextView>(R.id.pickup_day).text =
                        dateTime.first.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
                pickUpDateItem.findViewById<AppCompatTextView>(R.id.pickup_date).text =
                        DateUtils.getDateDDMonByLocale(
                                (dateTime.first.timeInMillis / 1000.0)
                        )
                // The date listener reads this Calendar back from the tag.
                pickUpDateItem.tag = dateTime.first
                requireView().findViewById<CustomRadioGroup>(R.id.pick_date_info_options)
                    .addView(pickUpDateItem)
            }
            // Scrolls so the newly filled date panel comes into view.
            focusOnButtons(requireView().findViewById<LinearLayoutCompat>(R.id.pick_date_info))
        }
    }

    /**
     * Time buttons are rebuilt from scratch on each emission, so a new day never mixes its slots
     * with those of the previous day.
     */
    private fun addPickUpTimeDurationOptions(timeDurations: List<TimeDuration>) {
        context?.let { context ->
            requireView().findViewById<CustomRadioGroup>(R.id.pick_time_info_options)
                .removeAllViews()
            requireView().findViewById<CustomRadioGroup>(R.id.pick_time_info_options).clearCheck()
            timeDurations.forEachIndexed { index, timeDuration ->

                val pickUpTimeItem = CustomRadioButton(context)
                pickUpTimeItem.findViewById<AppCompatTextView>(R.id.title).text =
                        MerchantHelper.getPickUpTimeDurationString(timeDuration)
                // Time options have only a title, so the description line is removed from the
                // layout.
                pickUpTimeItem.findViewById<AppCompatTextView>(R.id.des).visibility = View.GONE
                pickUpTimeItem.id = index
                requireView().findViewById<CustomRadioGroup>(R.id.pick_time_info_options)
                    .addView(pickUpTimeItem)

            }
            focusOnButtons(requireView().findViewById<CustomRadioGroup>(R.id.pick_time_info_options))

        }
    }
}
