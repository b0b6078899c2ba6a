package cn.torbenia.duty;

class Communication$1{

};
