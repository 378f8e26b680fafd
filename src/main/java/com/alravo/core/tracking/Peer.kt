package com.alravo.core.tracking

import com.google.gson.annotations.SerializedName

data class Peer(
    @SerializedName(
        value = "id"
    ) val id: String? = null,
    var intermediator: String? = null
)
