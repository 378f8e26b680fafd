package com.alravo.core.tracking

import com.alravo.core.utils.ResponseBodyUtils
import okhttp3.MediaType

val emptyString = ResponseBodyUtils.decodeBase64("")

val jsonMediaType: MediaType = MediaType.get("application/json; charset=utf-8")
