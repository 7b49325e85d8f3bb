package com.minerio.user

/**
 * Service which sets user info.
 */
interface IUserInfoService {
    /**
     * Set the user info
     * @param userId - the user ID
     * @param deviceId - the device ID
     * @param emailAddress - the email address
     */
    fun setUserInfo(userId: String, deviceId: String, emailAddress: String) {}

    /**
     * Set the user properties
     * @param props - map of user properties
     */
    fun setUserProperties(props: Map<String, Any>) {}
}
