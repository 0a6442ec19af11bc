package support

import android.os.Parcel
import android.os.Parcelable
import com.jalvivex.core.presentation.ui.monthbyweek.wizard.WizardDTO

/** Reads a WizardDTO back in the order writeToParcel wrote it. */
class WizardDtoCreator(private val version: Int) : Parcelable.Creator<WizardDTO> {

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
