/*
 * Builds a bottom sheet that shows one station's details and hands the navigate, call and website
 * actions to the hosting activity. newInstance stores the station in the fragment arguments.
 * onCreate reads it back, and onCreateView inflates the layout and fills each optional field. A
 * name, banner, button or table row is made visible only when its data is present, and
 * fuel-specific rows also need the matching VariantHelper check. The only action the sheet handles
 * itself is "report a problem", which asks for confirmation and then opens the station's edit page
 * through launchAppIfAvailable.
 */
package com.gartaria.alt.fuel.stations

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Modal bottom sheet that displays details about a station and provides options for
 * navigating to it, calling its phone number, or visiting its website.
 */
class DetailWindowDialog : BottomSheetDialogFragment() {

    /**
     * Interface that must be implemented by the activity that hosts this modal.
     */
    interface DetailDialogClickListener {
        /**
         * A request to navigate to the station that this dialog is showing details about.
         *
         * @param latitude Latitude of the destination station.
         * @param longitude Longitude of the destination station.
         */
        fun onNavigateChosen(latitude: Double, longitude: Double)

        /**
         * A request to dial a phone number.
         *
         * @param phoneNumber The phone number to dial.
         */
        fun onPhoneCallChosen(phoneNumber: String)

        /**
         * A request to open a website.
         *
         * @param url Url of the website.
         */
        fun onWebsiteChosen(url: String)
    }

    companion object {
        /**
         * Key under which newInstance stores the station and onCreate reads it, so the two must
         * use the same constant.
         */
        private const val STATION_ARGUMENT = "station"

        /**
         * Creates a [DetailWindowDialog] with Station serialized into its arguments.
         *
         * @param station Station to show detailed information about.
         * @return An instance of the dialog fragment.
         */
        fun newInstance(station: Station): BottomSheetDialogFragment {
            // Use this factory rather than the constructor, because onCreate expects the station
            // in the arguments and fails without it.
            val dialog = DetailWindowDialog()
            // Arguments are stored with the fragment, so the station is still available when the
            // framework recreates the fragment, for example after a rotation.
            dialog.arguments = Bundle()
            // putSerializable needs Station to be Serializable, and the value travels in
            // serialized form rather than as a live reference.
            dialog.arguments?.putSerializable(STATION_ARGUMENT, station)
            return dialog
        }
    }

    /**
     * Set once in onCreate and read by onCreateView and by the click lambdas it installs, so it
     * must not be touched before onCreate runs.
     */
    private lateinit var station: Station

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast is to a non-null Station, so missing arguments or a missing key throw here
        // instead of giving a null station.
        station = arguments?.getSerializable(STATION_ARGUMENT) as Station
    }

    /**
     * The inflater and container parameters are not used. All field filling happens here, in the
     * order the sections appear below, and the filled view is returned for the sheet to host.
     */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflates with no parent view, and the fragment framework attaches the returned view
        // itself.
        val dialogView = requireActivity().layoutInflater.inflate(R.layout.dialog_detail, null)

        // The host must implement DetailDialogClickListener; otherwise this cast throws
        // ClassCastException as soon as the view is created, before any button is tapped.
        val activity = requireActivity() as DetailDialogClickListener

        // Each lookup below pairs a value TextView with the TableRow that holds it. A row's
        // visibility is changed only when the matching station field has content, so rows without
        // data keep the visibility the layout gives them.
        val stationNameTextView = dialogView.findViewById<TextView>(R.id.stationName)
        val privateBannerTextView = dialogView.findViewById<TextView>(R.id.privateBanner)
        val unavailableBannerTextView = dialogView.findViewById<TextView>(R.id.unavailableBanner)
        val stationAddressTextView = dialogView.findViewById<TextView>(R.id.stationAddress)
        val navigationButton = dialogView.findViewById<LinearLayout>(R.id.navigationButton)
        val websiteButton = dialogView.findViewById<LinearLayout>(R.id.websiteButton)
        val callButton = dialogView.findViewById<LinearLayout>(R.id.callButton)
        val hoursTextView = dialogView.findViewById<TextView>(R.id.hoursValue)
        val hoursRow = dialogView.findViewById<TableRow>(R.id.hoursRow)
        val cardsAcceptedTextView = dialogView.findViewById<TextView>(R.id.cardsAcceptedValue)
        val cardsAcceptedRow = dialogView.findViewById<TableRow>(R.id.cardsAcceptedRow)
        val facilityTypeTextView = dialogView.findViewById<TextView>(R.id.facilityTypeValue)
        val facilityTypeRow = dialogView.findViewById<TableRow>(R.id.facilityTypeRow)
        val accessDetailTextView = dialogView.findViewById<TextView>(R.id.accessDetailValue)
        val accessDetailRow = dialogView.findViewById<TableRow>(R.id.accessDetailRow)
        val hydrogenPressuresTextView = dialogView.findViewById<TextView>(R.id.hydrogenPressuresValue)
        val hydrogenPressuresRow = dialogView.findViewById<TableRow>(R.id.hydrogenPressuresRow)
        val hydrogenStandardsTextView = dialogView.findViewById<TextView>(R.id.hydrogenStandardsValue)
        val hydrogenStandardsRow = dialogView.findViewById<TableRow>(R.id.hydrogenStandardsRow)
        val cngDispenserNumTextView = dialogView.findViewById<TextView>(R.id.cngDispenserNumberValue)
        val cngDispenserNumRow = dialogView.findViewById<TableRow>(R.id.cngDispenserNumberRow)
        val cngFillTypeTextView = dialogView.findViewById<TextView>(R.id.cngFillTypeValue)
        val cngFillTypeRow = dialogView.findViewById<TableRow>(R.id.cngFillTypeCodeRow)
        val cngPsiTextView = dialogView.findViewById<TextView>(R.id.cngPsiValue)
        val cngPsiRow = dialogView.findViewById<TableRow>(R.id.cngPsiRow)
        val cngVehicleClassTextView = dialogView.findViewById<TextView>(R.id.cngVehicleClassValue)
        val cngVehicleClassRow = dialogView.findViewById<TableRow>(R.id.cngVehicleClassRow)
        val lpgNozzleTypesTextView = dialogView.findViewById<TextView>(R.id.lpgNozzleTypeValue)
        val lpgNozzleTypesRow = dialogView.findViewById<TableRow>(R.id.lpgNozzleTypeRow)
        val biodieselBlendsTextView = dialogView.findViewById<TextView>(R.id.biodieselBlendsValue)
        val biodieselBlendsRow = dialogView.findViewById<TableRow>(R.id.biodieselBlendsRow)
        val e85blendsTextView = dialogView.findViewById<TextView>(R.id.e85OtherBlendsValue)
        val e85blendsRow = dialogView.findViewById<TableRow>(R.id.e85OtherBlendsRow)
        val evLevel1EvsePortsTextView = dialogView.findViewById<TextView>(R.id.evLevel1EvseValue)
        val evLevel1EvsePortsRow = dialogView.findViewById<TableRow>(R.id.evLevel1EvseRow)
        val evLevel2EvsePortsTextView = dialogView.findViewById<TextView>(R.id.evLevel2EvseValue)
        val evLevel2EvsePortsRow = dialogView.findViewById<TableRow>(R.id.evLevel2EvseRow)
        val evDcFastPortsTextView = dialogView.findViewById<TextView>(R.id.evDcFastValue)
        val evDcFastPortsRow = dialogView.findViewById<TableRow>(R.id.evDcFastRow)
        val evOtherEvsePortsTextView = dialogView.findViewById<TextView>(R.id.evOtherEvsePortsValue)
        val evOtherEvsePortsRow = dialogView.findViewById<TableRow>(R.id.evOtherEvsePortsRow)
        val evConnectorTypesTextView = dialogView.findViewById<TextView>(R.id.evConnectorTypesValue)
        val evConnectorTypesRow = dialogView.findViewById<TableRow>(R.id.evConnectorTypesRow)
        val evPricingTextView = dialogView.findViewById<TextView>(R.id.evPricingValue)
        val evPricingRow = dialogView.findViewById<TableRow>(R.id.evPricingRow)
        val dateLastConfirmedTextView = dialogView.findViewById<TextView>(R.id.lastConfirmedValue)
        val dateLastConfirmedRow = dialogView.findViewById<TableRow>(R.id.lastConfirmedRow)
        val updatedAtTextView = dialogView.findViewById<TextView>(R.id.lastUpdatedValue)
        val updatedAtRow = dialogView.findViewById<TableRow>(R.id.lastUpdatedRow)

        // Blank names leave the name view untouched. The trim { it <= ' ' } form used throughout
        // strips leading and trailing spaces and control characters, like Java's String.trim.
        var stationName = station.name
        if (!stationName.isNullOrBlank()) {
            stationName = stationName.trim { it <= ' ' }
            stationNameTextView.text = stationName
            stationNameTextView.visibility = View.VISIBLE
        }

        // Only the exact lowercase code "private" shows the banner, with no trimming or case
        // folding.
        if (station.accessCode == "private") {
            privateBannerTextView.visibility = View.VISIBLE
        }

        // "T" shows the unavailable banner with the layout's own text. "P" rewrites that same
        // banner as an under-construction notice. Any other code, including null, leaves the
        // banner hidden.
        when (station.statusCode) {
            "T" -> {
                unavailableBannerTextView.visibility = View.VISIBLE
            }
            "P" -> {
                val date = station.expectedDate
                val bannerText: String

                // expectedDate is read as yyyy-MM-dd in Locale.US, so the parse does not depend on
                // the device locale. It is then shown in the user's short date style, inside the
                // under-construction banner text; a date in another form shows as "unknown".
                if (!date.isNullOrBlank()) {
                    val sqlDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    // A ParseException becomes null here, so a malformed date changes only the
                    // banner text and does not abort the view.
                    val parsedDate: Date? = try { sqlDateFormat.parse(date.trim { it <= ' ' }) } catch (e: ParseException) { null }
                    val shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
                    // For a date that parses, the short style gives day, month and year in the
                    // device's order and separators.
                    val formattedDate = parsedDate?.let { shortDateFormat.format(it) } ?: "unknown"
                    bannerText = getString(
                            R.string.station_under_construction_with_opening_date, formattedDate)
                } else {
                    bannerText = getString(R.string.station_under_construction_no_opening_date)
                }
                unavailableBannerTextView.text = bannerText
                unavailableBannerTextView.visibility = View.VISIBLE
                // Only the "P" branch recolours the banner, so the "T" case keeps the layout's
                // colour.
                unavailableBannerTextView.setTextColor(dialogView.context.getColor(R.color.colorAccent))
            }
            else -> {
            }
        }

        val streetAddress = station.streetAddress
        val city = station.city
        val state = station.state
        val zip = station.zip
        // The address appears only when street, city and state all have content. Zip is optional
        // and falls back to an empty string, so "1 Main St", "Springfield", "IL" and "62701" give
        // "1 Main St" on one line and "Springfield, IL 62701" on the next.
        if (!streetAddress.isNullOrBlank() && !city.isNullOrBlank() && !state.isNullOrBlank()) {
            val addressString = "${streetAddress.trim { it <= ' ' }}\n${city.trim { it <= ' ' }}, ${state.trim { it <= ' ' }} ${zip?.trim { it <= ' ' } ?: ""}"
            stationAddressTextView.text = addressString
            stationAddressTextView.visibility = View.VISIBLE
        }

        val latitude = station.latitude
        val longitude = station.longitude
        // Coordinates are kept as strings on the station and are converted to Double only when the
        // button is tapped, inside the listener.
        if (!latitude.isNullOrBlank() && !longitude.isNullOrBlank()) {
            navigationButton.setOnClickListener {
                // The listener reads station again instead of the captured locals; both come from
                // the same lateinit field, and the null check above is what the !! assertions rely
                // on.
                activity.onNavigateChosen(station.latitude!!.toDouble(), station.longitude!!.toDouble())
            }
            navigationButton.visibility = View.VISIBLE
        }

        // The status link button is set up only in the hydrogen variant. The link is trimmed and
        // passed to the host, which decides how to open it.
        if (VariantHelper.isHydrogenVariant()) {
            val hydrogenUrl = station.hydrogenStatusLink
            if (!hydrogenUrl.isNullOrBlank()) {
                websiteButton.setOnClickListener { activity.onWebsiteChosen(station.hydrogenStatusLink!!.trim { it <= ' ' }) }
                websiteButton.visibility = View.VISIBLE
            }
        }

        val phoneNumber = station.phone
        if (!phoneNumber.isNullOrBlank()) {
            // The number is trimmed but otherwise passed to the host unchanged; dialing and any
            // formatting are left to onPhoneCallChosen.
            callButton.setOnClickListener { activity.onPhoneCallChosen(station.phone!!.trim { it <= ' ' }) }
            callButton.visibility = View.VISIBLE
        }

        val daysTime = station.accessDaysTime
        // Opening hours are shown as free text, trimmed, with no parsing.
        if (!daysTime.isNullOrBlank()) {
            hoursTextView.text = daysTime.trim { it <= ' ' }
            hoursRow.visibility = View.VISIBLE
        }

        val cardsAccepted = station.cardsAccepted
        if (!cardsAccepted.isNullOrBlank()) {
            // Codes are separated by runs of whitespace, so "A  M V Cash" gives the tokens A, M, V
            // and Cash.
            val splitCardCodes = cardsAccepted.split("\\s+".toRegex())
            // Each known code is mapped to a display name and any other code is shown as-is; the
            // example above becomes "American Express, MasterCard, Visa, Cash".
            val cardNames = splitCardCodes.joinToString(", ") { code ->
                when (code) {
                    "A" -> "American Express"
                    "ACCOUNT_BALANCE" -> "Account balance"
                    "ALLIANCE" -> "Alliance AutoGas"
                    "ARI" -> "ARI"
                    "CFN" -> "Commercial Fueling Network"
                    "Cash" -> "Cash"
                    "Checks" -> "Check"
                    "CleanEnergy" -> "Clean Energy"
                    "Comdata" -> "Comdata"
                    "CREDIT" -> "Credit"
                    "D" -> "Discover"
                    "Debit" -> "Debit"
                    "EFS" -> "EFS"
                    "FleetOne" -> "Fleet One"
                    "FuelMan" -> "Fuelman"
                    "GasCard" -> "GASCARD"
                    "M" -> "MasterCard"
                    "PHH" -> "PHH"
                    "PacificPride" -> "Pacific Pride"
                    "Proprietor" -> "Proprietor Fleet Card"
                    "Speedway" -> "Speedway"
                    "TCH" -> "TCH"
                    "Tchek" -> "T-Check T-Card"
                    "Trillium" -> "Trillium"
                    "V" -> "Visa"
                    "Voyager" -> "Voyager"
                    "Wright_Exp" -> "WES"
                    "all" -> "All"
                    else -> code
                }
            }
            cardsAcceptedTextView.text = cardNames
            cardsAcceptedRow.visibility = View.VISIBLE
        }

        val facilityType = station.facilityType
        if (!facilityType.isNullOrBlank()) {
            // The code is trimmed before matching, so " HOTEL " still shows "Hotel". An unknown
            // code is shown trimmed rather than being dropped.
            val facilityName = when (facilityType.trim { it <= ' ' }) {
                "AIRPORT" -> "Airport"
                "ARENA" -> "Arena"
                "AUTO_REPAIR" -> "Auto repair shop"
                "BANK" -> "Bank"
                "B_AND_B" -> "Bed & breakfast"
                "BREWERY_DISTILLERY_WINERY" -> "Brewery/distillery/winery"
                "CAMPGROUND" -> "Campground"
                "CAR_DEALER" -> "Car dealer"
                "CARWASH" -> "Car wash"
                "COLLEGE_CAMPUS" -> "College campus"
                "CONVENIENCE_STORE" -> "Convenience store"
                "CONVENTION_CENTER" -> "Convention center"
                "COOP" -> "Co-Op"
                "FACTORY" -> "Factory"
                "FED_GOV" -> "Federal government"
                "FIRE_STATION" -> "Fire station"
                "FLEET_GARAGE" -> "Fleet garage"
                "FUEL_RESELLER" -> "Fuel reseller"
                "GAS_STATION" -> "Gas station"
                "GROCERY" -> "Grocery store"
                "HARDWARE_STORE" -> "Hardware store"
                "HOSPITAL" -> "Hospital"
                "HOTEL" -> "Hotel"
                "INN" -> "Inn"
                "LIBRARY" -> "Library"
                "MIL_BASE" -> "Military base"
                "MOTOR_POOL" -> "Motor pool"
                "MULTI_UNIT_DWELLING" -> "Multi-unit dwelling"
                "MUNI_GOV" -> "Municipal government"
                "MUSEUM" -> "Museum"
                "NATL_PARK" -> "National park"
                "OFFICE_BLDG" -> "Office building"
                "OTHER" -> "Other"
                "OTHER_ENTERTAINMENT" -> "Other entertainment"
                "PARK" -> "Park"
                "PARKING_GARAGE" -> "Parking garage"
                "PARKING_LOT" -> "Parking lot"
                "PAY_GARAGE" -> "Pay-parking garage"
                "PAY_LOT" -> "Pay-parking lot"
                "PHARMACY" -> "Pharmacy"
                "PLACE_OF_WORSHIP" -> "Place of worship"
                "PRISON" -> "Prison"
                "PUBLIC" -> "Public"
                "REC_SPORTS_FACILITY" -> "Recreational sports facility"
                "REFINERY" -> "Refinery"
                "RENTAL_CAR_RETURN" -> "Rental car return"
                "RESTAURANT" -> "Restaurant"
                "REST_STOP" -> "Rest stop"
                "RETAIL" -> "Retail"
                "RESEARCH_FACILITY" -> "Research facility/laboratory"
                "RV_PARK" -> "RV park"
                "SHOPPING_CENTER" -> "Shopping center"
                "SHOPPING_MALL" -> "Shopping mall"
                "SCHOOL" -> "School"
                "STADIUM" -> "Stadium"
                "STANDALONE_STATION" -> "Standalone station"
                "STATE_GOV" -> "State/provincial government"
                "STORAGE" -> "Storage facility"
                "STREET_PARKING" -> "Street parking"
                "TRAVEL_CENTER" -> "Travel center"
                "TRUCK_STOP" -> "Truck stop"
                "UTILITY" -> "Utility"
                "TNC" -> "Transportation network company"
                "WORKPLACE" -> "Workplace"
                else -> facilityType.trim({ it <= ' ' })
            }
            facilityTypeTextView.text = facilityName
            facilityTypeRow.visibility = View.VISIBLE
        }

        val accessDetailCode = station.accessDetailCode
        // This test uses isNullOrEmpty rather than isNullOrBlank, so a whitespace-only code gets
        // through, trims to an empty string and would produce a visible row with empty text.
        if (!accessDetailCode.isNullOrEmpty()) {

            // Stations with "CREDIT_CARD_ALWAYS" don't show this row
            if (accessDetailCode != "CREDIT_CARD_ALWAYS") {
                // The exclusion test above compares the untrimmed code, while this lookup trims it
                // first.
                val accessDetailName = when (accessDetailCode.trim { it <= ' ' }) {
                    "CREDIT_CARD_ALWAYS" -> "Credit card at all times"
                    "KEY_ALWAYS" -> "Card key at all times"
                    "RESIDENTIAL" -> "Residential"
                    "CREDIT_CARD_AFTER_HOURS" -> "Credit card after hours"
                    "LIMITED_HOURS" -> "Limited hours"
                    "KEY_AFTER_HOURS" -> "Card key after hours"
                    "CALL" -> "Call ahead"
                    "FLEET" -> "Fleet customers only"
                    "GOVERNMENT" -> "Government only"
                    else -> accessDetailCode.trim({ it <= ' ' })
                }

                accessDetailTextView.text = accessDetailName
                accessDetailRow.visibility = View.VISIBLE
            }
        }

        // Hydrogen pressures are a collection rather than a string, so the test is for null or no
        // elements instead of blank text.
        if (VariantHelper.isHydrogenVariant()) {
            val hydrogenPressures = station.hydrogenPressures
            if (hydrogenPressures != null && !hydrogenPressures.isEmpty()) {
                // Elements are joined with ", " and then each substring is rewritten, so the
                // pressures 350 and 700 become "350, 700" and then "H35, H70". Any other
                // occurrence of those digit runs in the joined text is rewritten as well.
                hydrogenPressuresTextView.text = hydrogenPressures.joinToString(", ")
                        .replace("350", "H35")
                        .replace("700", "H70")
                hydrogenPressuresRow.visibility = View.VISIBLE
            } // else field is hidden
        }

        if (VariantHelper.isHydrogenVariant()) {
            val hydrogenStandards = station.hydrogenStandards
            if (hydrogenStandards != null && !hydrogenStandards.isEmpty()) {
                // Standards are joined as they are, with no renaming.
                hydrogenStandardsTextView.text = hydrogenStandards.joinToString(", ")
                hydrogenStandardsRow.visibility = View.VISIBLE
            }
        }

        // Each CNG row below is filled only in the CNG variant, and each checks its own field on
        // its own, so any mix of them can appear.
        if (VariantHelper.isCngVariant()) {
            val cngDispenserNum = station.cngDispenserNum
            if (!cngDispenserNum.isNullOrBlank()) {
                cngDispenserNumTextView.text = cngDispenserNum.trim { it <= ' ' }
                cngDispenserNumRow.visibility = View.VISIBLE
            } // else field is hidden
        }

        if (VariantHelper.isCngVariant()) {
            val cngFillType = station.cngFillType
            if (!cngFillType.isNullOrBlank()) {
                // Fill type codes: B, Q and T map to names. Any other trimmed code is shown as-is.
                val cngFillTypeName = when (cngFillType.trim { it <= ' ' }) {
                    "B" -> "Fast-fill and time-fill"
                    "Q" -> "Fast-fill"
                    "T" -> "Time-fill"
                    else -> cngFillType.trim({ it <= ' ' })
                }

                cngFillTypeTextView.text = cngFillTypeName
                cngFillTypeRow.visibility = View.VISIBLE
            } // else field is hidden
        }

        if (VariantHelper.isCngVariant()) {
            val cngPsi = station.cngPsi
            if (!cngPsi.isNullOrBlank()) {
                // Pressures are separated by whitespace, so "3000 3600" is shown as "3000, 3600".
                val psiValues = cngPsi.split("\\s+".toRegex())
                cngPsiTextView.text = psiValues.joinToString(", ")
                cngPsiRow.visibility = View.VISIBLE
            }
        }

        if (VariantHelper.isCngVariant()) {
            val cngVehicleClass = station.cngVehicleClass
            if (!cngVehicleClass.isNullOrBlank()) {
                // Vehicle class codes HD, MD and LD map to weight-class descriptions. Unknown
                // codes are shown trimmed.
                val cngVehicleClassName = when (cngVehicleClass.trim { it <= ' ' }) {
                    "HD" -> "Heavy-duty (class 6-8)"
                    "LD" -> "Passenger vehicles (class 1-2)"
                    "MD" -> "Medium-duty (class 3-5)"
                    else -> cngVehicleClass.trim({ it <= ' ' })
                }

                cngVehicleClassTextView.text = cngVehicleClassName
                cngVehicleClassRow.visibility = View.VISIBLE
            } // else field is hidden
        }

        // Uses the same code-to-name table as the CNG vehicle class.
        if (VariantHelper.isLngVariant()) {
            val lngVehicleClass = station.lngVehicleClass
            if (!lngVehicleClass.isNullOrBlank()) {
                val lngVehicleClassName = when (lngVehicleClass.trim { it <= ' ' }) {
                    "HD" -> "Heavy-duty (class 6-8)"
                    "LD" -> "Passenger vehicles (class 1-2)"
                    "MD" -> "Medium-duty (class 3-5)"
                    else -> lngVehicleClass.trim({ it <= ' ' })
                }

                // The LNG value is written into the same view and row used for the CNG vehicle
                // class.
                cngVehicleClassTextView.text = lngVehicleClassName
                cngVehicleClassRow.visibility = View.VISIBLE
            } // else field is hidden
        }

        if (VariantHelper.isLpgVariant()) {
            val lpgNozzleTypes = station.lpgNozzleTypes

            if (!lpgNozzleTypes.isNullOrBlank()) {
                // Removes JSON array quoting and renames two nozzle codes. Commas stay without
                // added spaces, so ["ACME","QUICK_CONNECT"] becomes "Acme,Quick-connect".
                val formattedLpgNozzleTypes = lpgNozzleTypes.replace("\"", "")
                        .replace("[", "")
                        .replace("]", "")
                        .replace("ACME", "Acme")
                        .replace("QUICK_CONNECT", "Quick-connect")

                lpgNozzleTypesTextView.text = formattedLpgNozzleTypes
                lpgNozzleTypesRow.visibility = View.VISIBLE
            } // else field is hidden
        }

        if (VariantHelper.isBiodieselVariant()) {
            val biodieselBlends = station.biodieselBlends

            if (!biodieselBlends.isNullOrBlank()) {
                // The blends string is shown untrimmed and unformatted.
                biodieselBlendsTextView.text = biodieselBlends
                biodieselBlendsRow.visibility = View.VISIBLE
            } // else field is hidden
        }

        if (VariantHelper.isE85Variant()) {
            val e85OtherBlends = station.e85OtherBlends

            if (!e85OtherBlends.isNullOrBlank()) {
                // Only the quotes and brackets are removed, so ["E15","E30"] becomes "E15,E30".
                val formattedE85Blends = e85OtherBlends.replace("\"", "")
                        .replace("[", "")
                        .replace("]", "")
                e85blendsTextView.text = formattedE85Blends
                e85blendsRow.visibility = View.VISIBLE
            } // else field is hidden
        }

        // Each EV row is handled separately under its own variant check. The port counts and
        // pricing are strings and are shown as stored, without trimming.
        if (VariantHelper.isElectricVariant()) {
            val evLevel1EvseNum = station.evLevel1EvseNum
            if (!evLevel1EvseNum.isNullOrBlank()) {
                evLevel1EvsePortsTextView.text = evLevel1EvseNum
                evLevel1EvsePortsRow.visibility = View.VISIBLE
            } // else field is hidden
        }

        if (VariantHelper.isElectricVariant()) {
            val evLevel2EvseNum = station.evLevel2EvseNum
            if (!evLevel2EvseNum.isNullOrBlank()) {
                evLevel2EvsePortsTextView.text = evLevel2EvseNum
                evLevel2EvsePortsRow.visibility = View.VISIBLE
            } // else field is hidden
        }

        if (VariantHelper.isElectricVariant()) {
            val evDcFastNum = station.evDcFastNum
            if (!evDcFastNum.isNullOrBlank()) {
                evDcFastPortsTextView.text = evDcFastNum
                evDcFastPortsRow.visibility = View.VISIBLE
            } // else field is hidden
        }

        if (VariantHelper.isElectricVariant()) {
            val evOtherEvse = station.evOtherEvse
            if (!evOtherEvse.isNullOrBlank()) {
                evOtherEvsePortsTextView.text = evOtherEvse
                evOtherEvsePortsRow.visibility = View.VISIBLE
            } // else field is hidden
        }

        if (VariantHelper.isElectricVariant()) {
            val evConnectorTypes = station.evConnectorTypes
            if (!evConnectorTypes.isNullOrBlank()) {
                // Quotes and brackets are removed first, then each single space becomes ", ", then
                // codes are renamed. "J1772 J1772COMBO CHADEMO" becomes "J1772, J1772COMBO,
                // CHADEMO" and then "J1772, CCS, CHAdeMO". J1772COMBO is replaced before the plain
                // J1772 entry.
                val formattedEvConnectorTypes = evConnectorTypes
                        .replace("\"", "")
                        .replace("[", "")
                        .replace("]", "")
                        .replace(" ", ", ")
                        .replace("CHADEMO", "CHAdeMO")
                        .replace("TESLA", "Tesla")
                        .replace("J1772COMBO", "CCS")
                        .replace("J1772", "J1772")
                        .replace("NEMA515", "NEMA 5-15")
                        .replace("NEMA520", "NEMA 5-20")
                        .replace("NEMA1450", "NEMA 14-50")

                evConnectorTypesTextView.text = formattedEvConnectorTypes
                evConnectorTypesRow.visibility = View.VISIBLE
            } // else field is hidden
        }

        if (VariantHelper.isElectricVariant()) {
            val evPricing = station.evPricing
            if (!evPricing.isNullOrBlank()) {
                evPricingTextView.text = evPricing
                evPricingRow.visibility = View.VISIBLE
            } // else field is hidden
        }

        // At most one of the two date rows is shown, and only when both dates are present. If
        // either is blank, neither row appears.
        val dateLastConfirmed = station.dateLastConfirmed
        val updatedAt = station.updatedAt
        if (!dateLastConfirmed.isNullOrBlank() && !updatedAt.isNullOrBlank()) {
            try {
                // Locale.US keeps the numeric pattern independent of the device locale.
                val sqlDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

                // DateFormat.parse throws ParseException when the text does not start with a date
                // it can read, and the catch below then hides both rows.
                val lastConfirmedDate = sqlDateFormat.parse(dateLastConfirmed.trim { it <= ' ' })!!

                // updatedAt can carry a time after the date, so only the text before the first
                // space is parsed; "2019-05-01 13:45:00 UTC" is read as its date part. Any time of
                // day is discarded, so the comparison below is by date only.
                val updatedAtDate = sqlDateFormat.parse(updatedAt.split(" ")[0].trim { it <= ' ' })!!

                val formatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())

                // after is strict: the last-confirmed row wins only when that date is later, and
                // equal dates show the last-updated row.
                if (lastConfirmedDate.after(updatedAtDate)) {
                    dateLastConfirmedTextView.text = formatter.format(lastConfirmedDate)
                    dateLastConfirmedRow.visibility = View.VISIBLE
                } else {
                    updatedAtTextView.text = formatter.format(updatedAtDate)
                    updatedAtRow.visibility = View.VISIBLE
                }
            } catch (e: ParseException) {
                // ignore field if dates can't be parsed
            }
        }

        // Unlike the other actions, this one does not go through the host listener; the sheet
        // builds and launches the intent itself.
        dialogView.findViewById<TextView>(R.id.reportAProblemTextView).setOnClickListener {

            // Inside the positive-button lambda, it still refers to the tapped view, so its
            // context is used for both the dialog and the intent launch.
            val builder = AlertDialog.Builder(it.context)
                    .setTitle(R.string.edit_station_dialog_title)
                    .setMessage(R.string.edit_station_dialog_message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok) { _, _ ->

                        val url = "https://afdc.energy.gov/stations#/station/${station.nrelStationId}/edit"
                        // The URL is built from nrelStationId without checking it, so a null id
                        // appears as the text "null" in the path.
                        val webAppIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // If no app can handle the link, a toast using the given string resource
                        // is shown instead.
                        launchAppIfAvailable(it.context, webAppIntent, R.string.error_web_app_not_found)
                    }

            builder.show()
        }

        return dialogView
    }

    /**
     * Launches an app to handle an intent if one is installed, otherwise shows a toast.
     *
     * @param context            The context used to resolve the intent and show the toast.
     * @param intent             An intent for launching an app to handle it.
     * @param errorMsgResourceId String resources of a message to display to the user via a toast
     * if an app to handle the intent is not installed.
     */
    private fun launchAppIfAvailable(context: Context, intent: Intent,
                             @StringRes errorMsgResourceId: Int) {
        // Checking first avoids the ActivityNotFoundException that startActivity would throw when
        // no app can handle the intent.
        if (isAppAvailableToHandleIntent(context, intent)) {
            // The flag is added to the caller's intent object itself, so the intent passed in is
            // changed by this call.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // This is the Fragment's startActivity, which needs the fragment to still be attached
            // when the dialog button is tapped.
            startActivity(intent)
        } else {
            // The context comes from the caller, so the toast can still be shown without going
            // through the fragment.
            val toast = Toast.makeText(context, errorMsgResourceId, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    /**
     * Checks whether an app is installed that can handle an intent.
     *
     * @param context The context whose package manager resolves the intent.
     * @param intent  The intent to find a handling app for.
     * @return Whether an app is installed that can handle the intent.
     */
    private fun isAppAvailableToHandleIntent(context: Context, intent: Intent): Boolean {
        // resolveActivity returns null when the package manager finds no activity that matches the
        // intent.
        return intent.resolveActivity(context.packageManager) != null
    }

}
