/*
 * Formats a number with the first unit that brings it below a limit, and tests whether bit flags
 * are set.
 */
package app.util;

import java.math.BigDecimal;

/**
 * バイト表示用ライブラリ
 *
 */
public class UnitFormatter {

    public static boolean hasFlags(int word, int flags){
        // True only when every bit of flags is set in word; flags 0 is always true.
        return (word & flags) == flags;
    }

    /**
     * 数値を単位付きの文字列にする。
     *
     * @param n 数値
     * @param unitSize 基準単位(1より大きい)
     * @param limit 割った結果がこの値未満になったらその単位を使う(0以上)
     * @param float桁数 小数点以下の桁数
     * @param units 小さい順の単位列
     * @param unitPrefix 数値と単位の間に入れる文字列。nullなら空白
     * @return NNNN単位
     */
    public static String formatWithUnit(double n, final double unitSize, final double limit, final int float桁数, final String[] units, final String unitPrefix){
        if ( unitSize <= 1.0 || limit < 0.0 ){
            throw new IllegalArgumentException();
        }
        if ( units == null || units.length <=0 ){
            throw new IllegalArgumentException();
        }
        String unit = unitPrefix != null ? unitPrefix : " ";
        final int last_index = units.length-1;

        String unitString = units[last_index];
        // Example: n 2000000, unitSize 1024, limit 1000, units {"B","KB","MB"}. The first quotient
        // 1953.125 is not below 1000, so n becomes 1953.125. The second quotient 1.907 is below
        // 1000, so "KB" is chosen. If no quotient falls below the limit, the last unit is used
        // with n divided units.length-1 times.
        for(int i = 0; i < last_index;i++){
            final double q = n / unitSize;
            if ( q < limit ){
                unitString = units[i];
                break;
            }
            n = q;
        }
        // 単位
        if ( unit.length() > 0 )
            unitString = unit + unitString;
        // 浮動小数点の表記
        BigDecimal b = new BigDecimal(n);
        // Rounds the exact binary value of the double half up. For example, 1953.125 at 2 digits
        // gives "1953.13 KB".
        b = b.setScale(float桁数, BigDecimal.ROUND_HALF_UP);
        //
        return b.toPlainString() + unitString;
    }

}
