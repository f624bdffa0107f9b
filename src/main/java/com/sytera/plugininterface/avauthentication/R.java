package com.sytera.plugininterface.avauthentication;

public final class R
{
    private R()
    {

    }
}
