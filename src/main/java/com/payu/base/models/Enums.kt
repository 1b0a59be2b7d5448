/*
 * Shared enums for sheet levels, card networks, image kinds and global-vault OTP commands.
 */
package com.payu.base.models

enum class BottomSheetType { L1_BOTTOM_SHEET, L2_BOTTOM_SHEET }

enum class CardScheme { VISA, MAST, AMEX, RUPAY, SODEXO }

enum class DrawableType { PictureDrawable, Bitmap }

enum class GlobalVaultAPIsCommand { SEND_OTP, VERIFY_OTP }
