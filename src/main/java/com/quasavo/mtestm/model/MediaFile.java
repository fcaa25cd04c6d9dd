/*
 * Row model for a picked audio or video file; mode holds MediaFile_Audio or MediaFile_Video.
 * Unlike its neighbours, this class is not Serializable.
 */
package com.quasavo.mtestm.model;

public class MediaFile {
    public String fileName;     // 文件名
    public String filePath;     // 文件路径
    public String fileDate;     // 文件时长（视频:时:分:秒、音频:分:秒）
    public String fileSize;     // 文件大小
    public String fileImgPath;  // 视频缩略图
    public boolean isSelected;  // 是否选中
    public int mode;            // 文件模式（音频：MediaFile_Audio(0)，视频：MediaFile_Video(1))

    public static final int MediaFile_Audio = 0;
    public static final int MediaFile_Video = 1;
}
