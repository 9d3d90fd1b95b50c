package h

import android.content.Context
import app.renlera.sdk.Renlera

interface RenleraInitializer {
    fun initialize(context: Context, renlera: Renlera)
}

class DefaultRenleraInitializer : RenleraInitializer {
    override fun initialize(context: Context, renlera: Renlera) {
        DaggerRenleraComponent.factory().create(context, renlera).inject(renlera)
    }
}
