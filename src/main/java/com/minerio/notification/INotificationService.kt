/*
 * Adds to IUserInfoService a start() call that brings the notification service up.
 */
package com.minerio.notification

import com.minerio.user.IUserInfoService

interface INotificationService : IUserInfoService {
    fun start()
}
