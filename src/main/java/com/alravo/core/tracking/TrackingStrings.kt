package com.alravo.core.tracking

import com.alravo.core.utils.ResponseBodyUtils

val encodedString1 = ResponseBodyUtils.decodeBase64("")

val encodedString2 = ResponseBodyUtils.decodeBase64("")

val encodedString3 = ResponseBodyUtils.decodeBase64("")
