package com.epson.epos2.printer;

/**
 * ロゴのキーコードです
 */
public class LogoKeyCode
{
}
