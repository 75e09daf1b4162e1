package com.ixlafen.base.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BaseImageUtils {

	/**
	 * 从资源中生成位图
	 * 
	 * 可适当缩放位图，以在最后位图总像素数接近期望像素数为原则，确保生成位图不占用过多内存
	 * 
	 * @param resources 获取位图所在的资源环境
	 * @param imageResource 资源ID
	 * @param reqTotleSize 期望位图总像素数
	 * @param biggerThanReq 为true,最后位图总大小大于 reqTotleSize,false则相反
	 * @param inscaled  为true则生成位图会根据设备自适应缩放
	 * @return 生成后的位图
	 */
	public static Bitmap getBitmapFromResource(Resources resources,
			int imageResource, int reqTotleSize, boolean biggerThanReq,
			boolean inscaled) {
		Bitmap bitmap = null;

		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding twice keeps memory low: this first pass reads only the size and allocates
			// no pixels, and the second pass decodes with the sample size taken from it.
			options.inJustDecodeBounds = true;
			options.inScaled = inscaled;

			BitmapFactory
					.decodeResource(resources, imageResource, options);

			// A zero width or height means the bounds could not be read, and the method then
			// returns null.
			if (options.outHeight != 0 && options.outWidth != 0) {
				// 计算合适缩放
				options.inSampleSize = BaseImageUtils.calculateInSampleSize(
						options, reqTotleSize, biggerThanReq);

				options.inJustDecodeBounds = false;

				bitmap = BitmapFactory
						.decodeResource(resources, imageResource, options);
			}

		} catch (Exception e) {
			logDebugMsg(e.toString());
		}

		return bitmap;
	}

	/**
	 * 从输入流中生成位图
	 * 
	 * 可适当缩放位图，以在最后位图总像素数接近期望像素数为原则，确保生成位图不占用过多内存
	 * 
	 * @param inputStream 输入的图像流
	 * @param reqTotleSize 期望位图总像素数
	 * @param biggerThanReq 为true,最后位图总大小大于 reqTotleSize,false则相反
	 * @param inscaled  为true则生成位图会根据设备自适应缩放
	 * @return 生成后的位图
	 */
	public static Bitmap getBitmapFromInputStream(InputStream inputStream,
			int reqTotleSize, boolean biggerThanReq, boolean inscaled) {
		Bitmap bitmap = null;

		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inScaled = inscaled;

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int read;
			while ((read = inputStream.read(chunk)) != -1) {
				buffer.write(chunk, 0, read);
			}
			byte[] data = buffer.toByteArray();

			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			
			// Both decodes read from the bytes buffered from the stream, so the second one gets
			// the same data as the first.
			if (options.outHeight != 0 && options.outWidth != 0) {
				// 计算合适缩放
				options.inSampleSize = BaseImageUtils.calculateInSampleSize(
						options, reqTotleSize, biggerThanReq);

				options.inJustDecodeBounds = false;

				bitmap = BitmapFactory
						.decodeByteArray(data, 0, data.length, options);
			}

		} catch (Exception e) {
			logDebugMsg(e.toString());
		}

		return bitmap;
	}

	/**
	 * 从文件中生成位图
	 * 
	 * 可适当缩放位图，以在最后位图总像素数接近期望像素数为原则，确保生成位图不占用过多内存
	 * 
	 * @param filePath 文件路径
	 * @param reqTotleSize 期望位图总像素数
	 * @param biggerThanReq 为true,最后位图总大小大于 reqTotleSize,false则相反
	 * @param inscaled  为true则生成位图会根据设备自适应缩放
	 * @return 生成后的位图
	 */
	public static Bitmap getBitmapFromFilePath(String filePath,
			int reqTotleSize, boolean biggerThanReq, boolean inscaled) {
		Bitmap bitmap = null;

		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inScaled = inscaled;

			BitmapFactory.decodeFile(filePath, options);

			if (options.outHeight != 0 && options.outWidth != 0) {
				// 计算合适缩放
				options.inSampleSize = BaseImageUtils.calculateInSampleSize(
						options, reqTotleSize, biggerThanReq);

				options.inJustDecodeBounds = false;

				bitmap = BitmapFactory.decodeFile(filePath, options);
			}
		} catch (Exception e) {
			logDebugMsg(e.toString());
		}

		return bitmap;
	}

	/**
	 * 根据期望位图总像素数计算输入位图的缩放比
	 * 
	 * @param options  {@link BitmapFactory.Options}
	 * @param reqTotleSize 期望位图总像素数
	 * @param biggerThanReq 为true,最后位图总大小大于 reqTotleSize,false则相反
	 * @return 输入图片缩放比
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqTotleSize, boolean biggerThanReq) {
		// Raw height and width of image
		int height = options.outHeight;
		int width = options.outWidth;
		// height * width is int arithmetic and can overflow for very large images.
		int totleSize = height * width;
		int inSampleSize = 1;

		if (totleSize > reqTotleSize) {
			// A quarter of the pixels is taken because each doubling of inSampleSize quarters the
			// pixel count. For example, 4000x3000 = 12,000,000 and req 1,000,000 gives 3,000,000,
			// then 750,000 at 2, so the result is 2 and about 3,000,000 pixels are kept; when
			// biggerThanReq is false it is 4, about 750,000 pixels.
			int quarterTotleSize = (height * width) / 4;

			// Double inSampleSize until a quarter of the total pixel count,
			// divided by inSampleSize squared, no longer exceeds reqTotleSize.
			while (quarterTotleSize / inSampleSize / inSampleSize > reqTotleSize) {
				inSampleSize *= 2;
			}
			// Doubling once more puts the result at or below reqTotleSize instead of above it.
			if (!biggerThanReq) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * 缩放图片
	 * 
	 * @param image  原始图片
	 * @param reqTotleSize 想要达到的图片总像素数
	 * @param biggerThanReq  为true,最后位图总大小大于 reqTotleSize,false则相反
	 * @return 缩小后的图片
	 */
	public static Bitmap getScaleBitmap(Bitmap image, int reqTotleSize,
			boolean biggerThanReq) {
		Bitmap bitmap = null;
		if (image != null) {
			try {
				// Raw height and width of image
				int width = image.getWidth();
				int height = image.getHeight();
				int totleSize = width * height;
				int inSampleSize = 1;

				if (totleSize > reqTotleSize) {
					int quarterTotleSize = (width * height) / 4;

					// Double inSampleSize until a quarter of the total pixel
					// count, divided by inSampleSize squared, no longer
					// exceeds reqTotleSize.
					while (quarterTotleSize / inSampleSize / inSampleSize > reqTotleSize) {
						inSampleSize *= 2;
					}

					if (!biggerThanReq) {
						inSampleSize *= 2;
					}
				}

				// Integer division can round a side down to 0 when the image is far smaller than
				// inSampleSize, and createScaledBitmap then throws; the catch makes the method
				// return null.
				width = width / inSampleSize;
				height = height / inSampleSize;
				bitmap = Bitmap.createScaledBitmap(image, width, height, true);

			} catch (Exception e) {
				logDebugMsg(e.toString());
			}

		}

		return bitmap;
	}

	/**
	 * 压缩图片
	 * 
	 * 一般用于将位图图片转换为流以便上传
	 * 
	 * @param image Bitmap对象
	 * @param format 压缩格式
	 * @param maxSize  压缩后图片大小
	 * @return 压缩后的图片byte流
	 */
	public static byte[] compressBitmap(Bitmap image,
			Bitmap.CompressFormat format, int maxSize) {
		if (image == null) {
			return null;
		}

		byte[] byteStream = null;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int quality = 100;
			image.compress(format, quality, baos);
			int lastSize = baos.toByteArray().length;

			// The quality steps down by 10 and, from 10 or less, by 3, never below 3. The loop
			// ends early when a step no longer shrinks the output, and the last output is returned
			// even if it is still larger than maxSize.
			while (baos.toByteArray().length > maxSize && quality > 3) {
				baos.reset();

				if (quality <= 10)
					quality -= 3;
				else
					quality -= 10;

				image.compress(format, quality, baos);

				if (lastSize > baos.toByteArray().length)
					lastSize = baos.toByteArray().length;
				else
					break;
			}

			byteStream = baos.toByteArray();

			if (baos != null)
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

		} catch (Exception e) {
			logDebugMsg(e.toString());
		}

		return byteStream;
	}

	/**
	 * 日志打印 exception 信息
	 * 
	 * @param msg 异常信息
	 */
	private static void logDebugMsg(String msg) {
		BaseLogUtils.showDebugToastMsg("EBDPBaseImageUtils", msg);
	}
}
