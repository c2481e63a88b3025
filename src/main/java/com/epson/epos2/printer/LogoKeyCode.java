package com.epson.epos2.printer;

/**
 * ロゴのキーコードです（Printerクラスでは使用しません）
 */
public class LogoKeyCode
{
}
