/*
 * Native Vulkan GPU vendor query; its library loads during class initialization.
 */
package com.zenravex.core;

public abstract class NativeGpuInfo {
    static {
        System.loadLibrary("vulkan_gpu_info");
    }
    public static native String getVulkanGpuVendor();
}
