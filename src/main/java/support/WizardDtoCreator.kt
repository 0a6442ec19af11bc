package support

import android.os.Parcel
import android.os.Parcelable
import com.jalvivex.core.presentation.ui.monthbyweek.wizard.WizardDTO

/**
 * Parcelable.Creator of WizardDTO (kind 1, the only kind here): reads the fields in the order
 * WizardDTO.writeToParcel writes them.
 */
class WizardDtoCreator(kind: Int) : Parcelable.Creator<WizardDTO> {

    override fun createFromParcel(source: Parcel): WizardDTO = WizardDTO(
        source.readInt(),
        source.readInt() != 0,
        source.readInt(),
        source.readInt(),
        source.readInt(),
        source.readInt(),
        source.readString(),
    )

    override fun newArray(size: Int): Array<WizardDTO?> = arrayOfNulls(size)
}
