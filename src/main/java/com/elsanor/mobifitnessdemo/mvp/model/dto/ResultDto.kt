/*
 * A screen's result: success with data, or failure, which is a cancel when error is null and an
 * error otherwise.
 */
package com.elsanor.mobifitnessdemo.mvp.model.dto

class ResultDto<out T>(val isSuccess: Boolean, val data: T? = null, val error: Throwable? = null) {
    companion object {
        fun <T> success(data: T) = ResultDto(true, data)

        fun cancel() = ResultDto<Nothing>(false)

        fun error(error: Throwable) = ResultDto<Nothing>(false, error = error)
    }
}
