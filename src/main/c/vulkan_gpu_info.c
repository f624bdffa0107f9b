/*
 * NativeGpuInfo.getVulkanGpuVendor: the name of the first Vulkan physical device, or NULL when
 * Vulkan or a device is missing, so that the caller moves on to its next source.
 */
#include <jni.h>
#include <vulkan/vulkan.h>

JNIEXPORT jstring JNICALL Java_com_zenravex_core_NativeGpuInfo_getVulkanGpuVendor(JNIEnv *env, jclass cls) {
    VkApplicationInfo app = { .sType = VK_STRUCTURE_TYPE_APPLICATION_INFO, .apiVersion = VK_API_VERSION_1_0 };
    VkInstanceCreateInfo info = { .sType = VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO, .pApplicationInfo = &app };
    VkInstance instance;
    if (vkCreateInstance(&info, NULL, &instance) != VK_SUCCESS)
        return NULL;

    jstring name = NULL;
    uint32_t count = 1;
    VkPhysicalDevice device;
    VkResult result = vkEnumeratePhysicalDevices(instance, &count, &device);
    if ((result == VK_SUCCESS || result == VK_INCOMPLETE) && count > 0) {
        VkPhysicalDeviceProperties properties;
        vkGetPhysicalDeviceProperties(device, &properties);
        name = (*env)->NewStringUTF(env, properties.deviceName);
    }
    vkDestroyInstance(instance, NULL);
    return name;
}
