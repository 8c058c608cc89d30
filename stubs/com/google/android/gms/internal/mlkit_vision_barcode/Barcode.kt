// Stand-in for the barcode scanner's internal logging classes under these names: no served ML Kit
// has these members. The built event holds what it was given.
package com.google.android.gms.internal.mlkit_vision_barcode

// The model type.
enum class zzpi { TYPE_THIN, TYPE_THICK }

// Barcode scanner options.
class zzpj

// Builds the options of an event.
class zzqa {
    private var options: zzpj? = null

    fun zzb(options: zzpj): zzqa {
        this.options = options
        return this
    }

    fun zzc(): zzpj? = options
}

// Builds an event: zze sets the model type, zzh the options.
class zzpl {
    var modelType: zzpi? = null
    var options: zzpj? = null

    fun zze(modelType: zzpi): zzpl {
        this.modelType = modelType
        return this
    }

    fun zzh(options: zzpj?): zzpl {
        this.options = options
        return this
    }
}

// A logged event.
class zztm(val modelType: zzpi?, val options: zzpj?)

// Gives an event.
interface zztw {
    fun zza(): zztm
}

object zzua {
    fun zzf(builder: zzpl): zztm = zztm(builder.modelType, builder.options)
}
